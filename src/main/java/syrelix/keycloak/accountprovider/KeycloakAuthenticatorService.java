package syrelix.keycloak.accountprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KeycloakAuthenticatorService extends Service {
    private KeycloakAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once per service instance and reused for every bind.
        this.authenticator = new KeycloakAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the authenticator's binder to whichever client binds to this service.
        return authenticator.getIBinder();
    }
}
