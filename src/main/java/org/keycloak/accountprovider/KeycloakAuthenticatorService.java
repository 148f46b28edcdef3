package org.keycloak.accountprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KeycloakAuthenticatorService extends Service {
    private KeycloakAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made in onCreate so one authenticator serves every binding for the life of the service.
        this.authenticator = new KeycloakAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the authenticator's binder to the account framework that binds to this service.
        return authenticator.getIBinder();
    }
}
