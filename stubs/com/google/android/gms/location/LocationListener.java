// Stand-in for the Play services client library (play-services-location):
// LocationListener, the fused location provider's update listener.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
