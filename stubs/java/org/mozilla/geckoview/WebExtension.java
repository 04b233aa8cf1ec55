// Stand-in for GeckoView's WebExtension, which can't be had here: it keeps the app's message
// delegate, each port's delegate and the messages the app posts to a port.
package org.mozilla.geckoview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;
    public MessageDelegate messageDelegate;
    public String nativeApp;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        this.messageDelegate = delegate;
        this.nativeApp = nativeApp;
    }

    @Override
    public String toString() {
        return id + " (" + location + ")";
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}

        default void onDisconnect(Port port) {}
    }

    public static class Port {
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        public PortDelegate delegate;

        public void postMessage(JSONObject message) {
            messages.add(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }
    }
}
