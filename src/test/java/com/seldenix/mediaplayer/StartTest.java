package com.seldenix.mediaplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PlayerTestBase
{
    @Test
    public void loadsThePlayerWithTokenAndOrientation()
    {
        MainActivity a = start();
        Preferences.setString(a, "Token", "tok");
        Preferences.setInt(a, "Orientation", 1);
        start();
        assertEquals("https://player.signage.example/embed/android?version=3.22.0-p&android=15&device_token=tok&rotate=90&touch=true", session().uri);
        System.out.println(posted());
    }
}
