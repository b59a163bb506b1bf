// Stand-in for the Play services client library (play-services-basement):
// ConnectionResult, the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    /** No result here carries a resolution. */
    public boolean hasResolution() {
        return false;
    }

    /** Nothing to start: no result here has a resolution. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
