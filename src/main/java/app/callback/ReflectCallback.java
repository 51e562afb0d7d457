package app.callback;

import app.callback2.Callback;
import logging3.Logger2;

/**
 * Ensures that the callback always returns. Convenient for passing 'void' back for data type.
 *
 */
public abstract class ReflectCallback<Res> implements Callback<Res> {

    private Logger2 logger;

    public ReflectCallback(Logger2 errorLogger) {

        this.logger =  errorLogger;
    }

    @Override
    public void onError(Throwable t) {

        if (logger != null) {
            logger.error("Exception in ReflectCallback!", t);
        }
        // Always call onSuccess
        onSuccess(null);
    }
}
