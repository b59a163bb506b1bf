// Stand-in for the Play services client library (play-services-basement):
// ResultCallback, called with a PendingResult's result on the main looper.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
