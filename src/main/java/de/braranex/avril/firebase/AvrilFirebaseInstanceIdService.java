/*
 * Holds a private method that only logs a token it is given.
 */
package de.braranex.avril.firebase;

import de.braranex.avril.util.log.AvrilLog;

public class AvrilFirebaseInstanceIdService {

    private void sendToServer(String token) {
        AvrilLog.logD("Sending Firebase token: " + token + " to Avril server");
    }
}
