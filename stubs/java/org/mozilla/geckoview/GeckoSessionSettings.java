// Stand-in for GeckoView's GeckoSessionSettings, which can't be had here: it keeps what it is set to.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_DESKTOP = 1;
    public static final int DISPLAY_MODE_FULLSCREEN = 3;

    public boolean allowJavascript;
    public boolean useTrackingProtection;
    public int userAgentMode;
    public int viewportMode;
    public int displayMode;

    public void setAllowJavascript(boolean allow) {
        allowJavascript = allow;
    }

    public void setUseTrackingProtection(boolean use) {
        useTrackingProtection = use;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public void setViewportMode(int mode) {
        viewportMode = mode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }
}
