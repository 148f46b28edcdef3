/*
 * Bound service that creates one AvrilAccountAuthenticator in onCreate and returns its getIBinder
 * result from every onBind call.
 */
package org.keycloak.accountprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import de.braranex.avril.auth.AvrilAccountAuthenticator;

public class KeycloakAuthenticatorService extends Service {
    private AvrilAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before onBind, so the field is set when onBind reads it.
        this.authenticator = new AvrilAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
