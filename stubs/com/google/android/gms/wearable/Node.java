// Stand-in for the Play services client library (play-services-wearable):
// Node, a device on the wearable network.
package com.google.android.gms.wearable;

/**
 * Has no getDisplayName(), unlike the library's Node.
 */
public interface Node {
    String getId();


    boolean isNearby();
}
