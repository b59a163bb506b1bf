// Stand-in for the Play services client library (play-services-base):
// GoogleApiAvailability. There is no Play services app here, so it shows no dialogs.
package com.google.android.gms.common;

import android.app.Activity;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Shows nothing and returns false (no dialog was shown). */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
