// Stand-in only (no such class in the Play services client library): the one device that the
// stand-in wearable layer (Wearable.CapabilityApi, Wearable.MessageApi, WearableListenerService)
// can be paired with. None is paired by default. State is static: call reset() between runs.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PairedDevice {

    /** Status code of a failed send: the target node is not connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static String nodeId;
    private static Set<String> capabilities = Collections.emptySet();
    private static final List<MessageEvent> sent = new ArrayList<>();
    private static MessageApi.MessageListener sentListener;
    private static final List<GoogleApiClient> listenerClients = new ArrayList<>();
    private static final List<MessageApi.MessageListener> listeners = new ArrayList<>();
    private static final List<WearableListenerService> services = new ArrayList<>();

    private PairedDevice() {
    }

    /** Pairs a nearby device with the given node id and capabilities, replacing any other. */
    public static synchronized void pair(String id, String... deviceCapabilities) {
        nodeId = id;
        capabilities = new HashSet<>(Arrays.asList(deviceCapabilities));
    }

    /** Unpairs the device: lookups find no node and sends fail. Nothing else is cleared. */
    public static synchronized void unpair() {
        nodeId = null;
        capabilities = Collections.emptySet();
    }

    /**
     * The messages the app has sent to the device, oldest first. In each event
     * getSourceNodeId() is the node the message was sent to (the device's id).
     */
    public static synchronized List<MessageEvent> sent() {
        return new ArrayList<>(sent);
    }

    /**
     * Sets the listener told (on the main looper) of each message the app sends to the device,
     * with the same event as recorded in sent(); null removes it.
     */
    public static synchronized void setSentListener(MessageApi.MessageListener listener) {
        sentListener = listener;
    }

    /**
     * Sends a message from the device into the app: on the main looper it reaches every
     * listener added through MessageApi.addListener whose client is still connected, and every
     * running WearableListenerService. getSourceNodeId() is the device's id.
     *
     * @throws IllegalStateException when no device is paired
     */
    public static void send(String path, byte[] data) {
        final MessageEvent event;
        synchronized (PairedDevice.class) {
            if (nodeId == null) {
                throw new IllegalStateException("No device is paired");
            }
            event = new Event(path, data, nodeId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<MessageApi.MessageListener> targets = new ArrayList<>();
                synchronized (PairedDevice.class) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listenerClients.get(i).isConnected()) {
                            targets.add(listeners.get(i));
                        }
                    }
                    // Every running service gets every message on the main looper, whatever its
                    // path, whereas the library calls WearableListenerService.onMessageReceived on
                    // a background thread.
                    targets.addAll(services);
                }
                for (MessageApi.MessageListener target : targets) {
                    target.onMessageReceived(event);
                }
            }
        });
    }

    /** Unpairs the device and clears the sent messages, the sent listener, every listener
     * added through MessageApi.addListener and the list of running services. */
    public static synchronized void reset() {
        unpair();
        sent.clear();
        sentListener = null;
        listenerClients.clear();
        listeners.clear();
        services.clear();
    }

    // What the stand-in wearable APIs call.

    static synchronized CapabilityApi.GetCapabilityResult lookUp(String capability) {
        Set<Node> nodes = new HashSet<>();
        if (nodeId != null && capabilities.contains(capability)) {
            nodes.add(new DeviceNode(nodeId));
        }
        return new CapabilityResult(nodes);
    }

    static synchronized MessageApi.SendMessageResult receive(GoogleApiClient client, String target,
            String path, byte[] data) {
        if (!client.isConnected() || nodeId == null || !nodeId.equals(target)) {
            return () -> new Status(TARGET_NODE_NOT_CONNECTED);
        }
        final MessageEvent event = new Event(path, data, target);
        sent.add(event);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageApi.MessageListener listener;
                synchronized (PairedDevice.class) {
                    listener = sentListener;
                }
                if (listener != null) {
                    listener.onMessageReceived(event);
                }
            }
        });
        return () -> new Status(0);
    }

    static synchronized void addListener(GoogleApiClient client,
            MessageApi.MessageListener listener) {
        listenerClients.add(client);
        listeners.add(listener);
    }


    static synchronized void serviceCreated(WearableListenerService service) {
        services.add(service);
    }

    static synchronized void serviceDestroyed(WearableListenerService service) {
        services.remove(service);
    }

    private static final class Event implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Event(String path, byte[] data, String sourceNodeId) {
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }

    private static final class DeviceNode implements Node {
        private final String id;

        DeviceNode(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isNearby() {
            // Always nearby here; a real node reports whether it is directly connected.
            return true;
        }
    }

    private static final class CapabilityResult
            implements CapabilityApi.GetCapabilityResult, CapabilityInfo {
        private final Set<Node> nodes;

        CapabilityResult(Set<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            // Lookups always report success, even with no device paired: the node set is then
            // empty.
            return new Status(0);
        }

        @Override
        public CapabilityInfo getCapability() {
            return this;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }
}
