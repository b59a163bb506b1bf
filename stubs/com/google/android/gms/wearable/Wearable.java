// Stand-in for the Play services client library (play-services-wearable):
// Wearable, the entry point of the wearable APIs. All of them act on the PairedDevice.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");

    public static final CapabilityApi CapabilityApi = new CapabilityApi() {
        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client,
                String capability, int nodeFilter) {
            // Answers at once from PairedDevice, ignoring the client and nodeFilter; the library's
            // getCapability filters the nodes by nodeFilter.
            return new PendingResult<>(PairedDevice.lookUp(capability));
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                String path, byte[] data) {
            return new PendingResult<>(PairedDevice.receive(client, nodeId, path, data));
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            PairedDevice.addListener(client, listener);
            // Always reports success, whether or not the client is connected.
            return new PendingResult<>(new Status(0));
        }
    };

    private Wearable() {
    }
}
