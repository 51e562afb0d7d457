package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's app object, which no package registry serves: there is no Firebase
 * project to connect to, so initialising makes the one app object and logs it.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            // Firebase reads the project options from resources, while this stub only makes and
            // logs the object.
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "initialized for " + context.getPackageName());
        }
        return instance;
    }
}
