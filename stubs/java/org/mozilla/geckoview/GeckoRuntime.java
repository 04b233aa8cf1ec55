// Stand-in for GeckoView's GeckoRuntime (the Gecko renderer), which can't be had here: it keeps its
// settings and its one web extension controller.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    public final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
