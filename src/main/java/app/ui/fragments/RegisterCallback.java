/*
 * Logs the result of writing a detected address into a registration slot. Neither outcome changes
 * the screen.
 */
package app.ui.fragments;

import android.util.Log;

import app.callback2.Callback;

class RegisterCallback implements Callback<Void> {

    final RegisterClickListener listener;
    final String address;

    RegisterCallback(RegisterClickListener listener, String address) {
        this.listener = listener;
        this.address = address;
    }

    @Override
    public void onSuccess(Void result) {
        // RegisterClickListener already unchecked the row and disabled the button when the dialog
        // opened, before this write was sent.
        Log.d(GasSensorRegisterFragment.TAG, "Gas sensor with address " + this.address + " successfully registered.");
    }

    @Override
    public void onError(Throwable e) {
        Log.e(GasSensorRegisterFragment.TAG, "Error registering gas sensor with address " + this.address + "!", e);
    }
}
