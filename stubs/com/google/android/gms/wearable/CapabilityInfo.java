// Stand-in for the Play services client library (play-services-wearable):
// CapabilityInfo, the nodes that offer a capability.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Has no getName(), which the library's CapabilityInfo offers.
 */
public interface CapabilityInfo {

    Set<Node> getNodes();
}
