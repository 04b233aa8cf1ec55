package com.seldenix.mediaplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app in Robolectric as Android starts it and prints what the page was given: see README.md. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GeckoSession session = ((GeckoView) controller.get().findViewById(R.id.webView)).getSession();
        System.out.println("Page URL: " + session.uri);

        // The page's content script connects to the app once the page has loaded.
        WebExtension.Port port = new WebExtension.Port();
        session.runtime.getWebExtensionController().builtIn.messageDelegate.onConnect(port);
        System.out.println("Posted to the page: " + port.messages);

        controller.destroy();
    }
}
