// Stand-in for GeckoView's WebExtensionController, which can't be had here: it installs a built-in
// extension at once and keeps the last one, so that a test can play the page's content script.
package org.mozilla.geckoview;

public class WebExtensionController {
    public WebExtension builtIn;

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        builtIn = new WebExtension(uri, id);
        return GeckoResult.fromValue(builtIn);
    }
}
