// Stand-in for the Play services client library (play-services-basement):
// Result, what a PendingResult yields.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
