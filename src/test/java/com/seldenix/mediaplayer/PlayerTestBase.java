package com.seldenix.mediaplayer;

import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android does, plays the page's part through the GeckoView stand-in and traps System.exit. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase
{
    static class Exited extends SecurityException
    {
        final int status;

        Exited(int status)
        {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    static volatile Integer exitStatus;
    static volatile boolean trapping;

    static
    {
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkExit(int status)
            {
                if (!trapping) return;
                exitStatus = status;
                throw new Exited(status);
            }

            @Override
            public void checkPermission(Permission permission) {}
        });
    }

    private ActivityController<MainActivity> controller;
    MainActivity activity;
    WebExtension.Port port;

    MainActivity start()
    {
        if (controller != null) controller.destroy();
        exitStatus = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page's content script connects to the app once the page has loaded.
        port = new WebExtension.Port();
        session().runtime.getWebExtensionController().builtIn.messageDelegate.onConnect(port);
        return activity;
    }

    @Before
    public void trap()
    {
        trapping = true;
    }

    @After
    public void destroy()
    {
        if (controller != null) controller.destroy();
        trapping = false;
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static KeyEvent key(int keyCode, int meta)
    {
        return new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta);
    }

    static void boot()
    {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void toBackground()
    {
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    }

    GeckoSession session()
    {
        return ((GeckoView) activity.findViewById(R.id.webView)).getSession();
    }

    void send(String message)
    {
        try
        {
            port.delegate.onPortMessage(new JSONObject(message), port);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** The messages the app posted to the page, as text. */
    String posted()
    {
        return port.messages.toString();
    }

    static int exit(Runnable action)
    {
        try
        {
            action.run();
        }
        catch (Exited e)
        {
            return e.status;
        }
        fail("no exit");
        return -1;
    }

    /** Runs the main looper until the condition holds, for up to the given real seconds. */
    static void await(int seconds, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; !condition.call(); i++)
        {
            if (i > seconds * 20) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
