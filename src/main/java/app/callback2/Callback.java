/*
 * Receives the outcome of an operation: a typed reply through onSuccess, or a Throwable through
 * onError.
 */
package app.callback2;

public abstract interface Callback<T> {
	
	void onSuccess(T reply);
	
	void onError(Throwable error);
}
