// Stand-in for the Play services client library (play-services-wearable):
// MessageEvent, a message between the app and a node.
package com.google.android.gms.wearable;

/**
 * Has no getRequestId(), which the library's MessageEvent offers.
 */
public interface MessageEvent {

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
