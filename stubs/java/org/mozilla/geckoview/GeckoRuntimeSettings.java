// Stand-in for GeckoView's GeckoRuntimeSettings, which can't be had here: it keeps what the builder
// is given.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public String configFilePath;
    public boolean javaScriptEnabled;
    public boolean remoteDebuggingEnabled;
    public boolean consoleOutput;
    public boolean debugLogging;
    public int displayDpiOverride;
    public float displayDensityOverride;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder javaScriptEnabled(boolean flag) {
            settings.javaScriptEnabled = flag;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean flag) {
            settings.remoteDebuggingEnabled = flag;
            return this;
        }

        public Builder consoleOutput(boolean flag) {
            settings.consoleOutput = flag;
            return this;
        }

        public Builder debugLogging(boolean flag) {
            settings.debugLogging = flag;
            return this;
        }

        public Builder displayDpiOverride(int dpi) {
            settings.displayDpiOverride = dpi;
            return this;
        }

        public Builder displayDensityOverride(float density) {
            settings.displayDensityOverride = density;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
