package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The five screens' binds to the playback and cache services. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBindingTest {
    /** A screen that stops before its services have connected still releases its binds. */
    @Test
    public void aScreenStoppedBeforeItsServicesConnectReleasesItsBinds() throws Exception {
        ScreenHost host = new ScreenHost();
        try {
            for (String name : ScreenHost.SCREENS) {
                Class<? extends Activity> screen = Class.forName("com.beldevik.myapp." + name).asSubclass(Activity.class);
                Robolectric.buildActivity(screen).create().start().stop().destroy();
                assertEquals(name, Collections.emptyList(), shadowOf(host.app).getBoundServiceConnections());
                host.runFor(50);
            }
        } finally {
            host.close();
        }
    }
}
