// Stand-in for the Play services client library (play-services-wearable):
// MessageApi. Messages go to and come from the PairedDevice.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Has no removeListener(), which the library's MessageApi offers: here a listener is dropped only
 * by PairedDevice.reset().
 */
public interface MessageApi {

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult extends Result {
    }
}
