package de.braranex.avril.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AvrilAuthenticationService extends Service {
    private AvrilAccountAuthenticator mAuthenticator;

    /**
     * The authenticator is built once per service instance and reused for every bind.
     */
    @Override
    public void onCreate() {
        mAuthenticator = new AvrilAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
