// Stand-in for GeckoView's GeckoSession (a page in the Gecko renderer), which can't be had here: it
// keeps its runtime and the URI it loads, and reports the load to its progress delegate as the
// page's start and stop.
package org.mozilla.geckoview;

public class GeckoSession {
    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private ProgressDelegate progressDelegate;
    public PermissionDelegate permissionDelegate;
    public GeckoRuntime runtime;
    public String uri;

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}

        default void onPageStop(GeckoSession session, boolean success) {}
    }

    public interface PermissionDelegate {
        interface Callback {
            void grant();

            void reject();
        }

        default void onContentPermissionRequest(GeckoSession session, String uri, int type, Callback callback) {}
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
    }

    public void loadUri(String uri) {
        this.uri = uri;
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
            progressDelegate.onPageStop(this, true);
        }
    }
}
