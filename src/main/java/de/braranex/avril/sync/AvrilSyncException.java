/*
 * Wraps failures of a sync run in one checked exception. Only the RESTException constructor fills
 * the three cause flags, copying them from that exception; every other constructor leaves them
 * false.
 */
package de.braranex.avril.sync;

import android.os.RemoteException;

import de.braranex.avril.rest.RESTException;

public class AvrilSyncException extends Exception {
    public boolean isIOException = false;

    public boolean isConnectionException = false;

    public boolean isAuthException = false;

    public AvrilSyncException() {
        super();
    }

    public AvrilSyncException(RemoteException re) {
        super(re);
    }

    public AvrilSyncException(RESTException re) {
        super(re);
        this.isIOException = re.isIOException;
        this.isConnectionException = re.isConnectionException;
        this.isAuthException = re.isAuthException;
    }

    public AvrilSyncException(Exception e) {
        super(e);
    }

    public AvrilSyncException(String message) {
        super(message);
    }
}
