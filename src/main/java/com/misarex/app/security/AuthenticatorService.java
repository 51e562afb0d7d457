/*
 * Android service that hands out an account authenticator's binder; each onBind creates a new
 * CloudAccountAuthenticator bound to this service.
 */
package com.misarex.app.security;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.account.CloudAccountAuthenticator;

public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        CloudAccountAuthenticator authenticator = new CloudAccountAuthenticator(this);
        return authenticator.getIBinder();
    }

}
