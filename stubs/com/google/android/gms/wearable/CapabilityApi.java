// Stand-in for the Play services client library (play-services-wearable):
// CapabilityApi. Lookups find the PairedDevice when it is paired with the capability.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface CapabilityApi {

    int FILTER_REACHABLE = 1;

    PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability,
            int nodeFilter);

    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }
}
