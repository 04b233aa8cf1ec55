package com.seldenix.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends PlayerTestBase
{
    SettingsActivity settings;

    static
    {
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url)
            {
                return new DeviceApi(url);
            }
        });
    }

    /** Opens the settings with the Menu key, lets the action work the screen and hands its answer to MainActivity. */
    void settings(java.util.function.Consumer<View> action)
    {
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_MENU, 0));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        action.accept(settings.findViewById(R.id.settings));
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    void choose(String tag)
    {
        settings(screen -> screen.findViewWithTag(tag).performClick());
    }

    void enter(String tag, String text)
    {
        settings(screen -> {
            EditText field = screen.findViewWithTag(tag);
            field.setText(text);
            ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        });
    }

    @Test
    public void settingsScreenShowsTheValuesAndTheyTakeEffect()
    {
        start();
        settings(screen -> {
            assertTrue(((CompoundButton) screen.findViewWithTag("auto_restart_app")).isChecked());
            assertTrue(((CompoundButton) screen.findViewWithTag("orientation0")).isChecked());
            assertFalse(((CompoundButton) screen.findViewWithTag("geo_location")).isChecked());
            screen.findViewWithTag("console").performClick();
        });
        assertTrue(posted().contains("toggle-console"));
        choose("geo_location");
        assertNotNull(activity.locationListener);
        choose("auto_restart_app");
        assertNull(activity.alarmIntent);
        choose("show_key_codes");
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, 0));
        assertEquals("Key Pressed code: 29", ShadowToast.getTextOfLatestToast());
        choose("launch_on_boot");
        toBackground();
        while (shadowOf(app()).getNextStartedActivity() != null) {}
        boot();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, exit(() -> choose("quit")));
    }

    @Test
    public void settingsOfThePageRestartTheAppAndLoadWithIt()
    {
        start();
        assertEquals(0, exit(() -> choose("qa")));
        start();
        assertEquals(0, exit(() -> enter("provisioning", "prov1")));
        start();
        assertEquals(0, exit(() -> choose("orientation9")));
        start();
        assertEquals("https://qa-player.signage.example/embed/android?version=3.22.0-p&android=15&provisioning_token=prov1&name=robolectric+robolectric&rotate=270&touch=true", session().uri);
    }

    @Test
    public void settingsCloseAfterAMinuteWithoutAKey()
    {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(settings.isFinishing());
    }

    /** Enters the text in the field of the dialog that shows and submits it. */
    static void submit(EditText field, String text)
    {
        field.setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void password(String text)
    {
        submit((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), text);
    }

    @Test
    public void passwordPinsTheAppAndGuardsProtectedKeys()
    {
        start();
        enter("password", "1234");
        start();
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_Q, KeyEvent.META_ALT_ON));
        password("4321");
        assertNull(exitStatus);
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_Q, KeyEvent.META_ALT_ON));
        assertEquals(0, exit(() -> password("1234")));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
    }

    /** The device API, through a URL handler that accepts PATCH as Android's HttpURLConnection does and the JDK's does not. */
    static class DeviceApi extends HttpURLConnection
    {
        static final List<DeviceApi> requests = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        DeviceApi(URL url)
        {
            super(url);
        }

        @Override
        public void setRequestMethod(String method)
        {
            this.method = method;
        }

        @Override
        public OutputStream getOutputStream()
        {
            return body;
        }

        @Override
        public int getResponseCode()
        {
            if (url.getHost().startsWith("device-api")) requests.add(this);
            return 200;
        }

        @Override
        public void connect() {}

        @Override
        public void disconnect() {}

        @Override
        public boolean usingProxy()
        {
            return false;
        }
    }

    @Test
    public void renameSendsAValidNameToTheDeviceApi() throws Exception
    {
        Preferences.setString(app(), "Token", "tok");
        Preferences.setString(app(), "DeviceID", "dev1");
        Preferences.setString(app(), "DeviceName", "Lobby");
        start();
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_N, KeyEvent.META_ALT_ON));
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.setNameName);
        assertEquals("Lobby", name.getText().toString());
        submit(name, "abc");
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_N, KeyEvent.META_ALT_ON));
        submit(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.setNameName), "Lobby screen");
        await(10, () -> !DeviceApi.requests.isEmpty());
        DeviceApi request = DeviceApi.requests.get(0);
        assertEquals(1, DeviceApi.requests.size());
        assertEquals("PATCH https://device-api.player.example/devices/dev1", request.getRequestMethod() + " " + request.getURL());
        assertEquals("Token tok", request.getRequestProperty("Authorization"));
        assertEquals("{\"name\":\"Lobby screen\"}", request.body.toString());
    }
}
