/*
 * Holds two integer constants, a request code and a notification id.
 */
package de.braranex.avril.firebase;

public class MessageReceiver {

    private static final int REQUEST_CODE = 1;
    private static final int NOTIFICATION_ID = 6578;
}
