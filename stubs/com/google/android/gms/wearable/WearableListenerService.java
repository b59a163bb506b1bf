// Stand-in for the Play services client library (play-services-wearable):
// WearableListenerService. While it runs (onCreate to onDestroy) it receives the messages
// that PairedDevice.send delivers.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements MessageApi.MessageListener {

    @Override
    public void onCreate() {
        super.onCreate();
        PairedDevice.serviceCreated(this);
    }

    @Override
    public void onDestroy() {
        PairedDevice.serviceDestroyed(this);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Gives no binder, so nothing can bind to this service; the library's service returns its
        // binder for the wearable listener action.
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
