/*
 * Checks PhPluginModule by the messages it logs under the tag PhController, read back through
 * Modules.logs in order. One test shows that a module whose SDK instance holds the application
 * context instead of an Activity logs nothing for any call.
 */
package com.example.sysplugin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PhPluginModuleTest {

    @Test
    public void lampsAndLockSwitch() throws Exception {
        PhPluginModule module = Modules.load(PhPluginModule.class, Modules.activity());
        // Switching blue on logs nothing, as the expected list shows; switching blue off logs
        // "leds off".
        module.led_setting("orange", true);
        module.led_setting("green", true);
        module.led_setting("red", true);
        module.led_setting("blue", true);
        module.led_setting("blue", false);
        module.relay_Control(true);
        module.relay_Control(false);
        module.whiteLight_Control(true);
        module.whiteLight_Control(false);
        assertEquals(List.of("orange led on", "green led on", "red led on", "leds off", "relay lock open",
                "relay lock closed", "white light on", "white light off"), Modules.logs("PhController"));
    }

    /**
     * Reads the annotation by reflection instead of running text(), so the test does not sleep.
     */
    @Test
    public void textSequenceRunsOffTheUiThread() throws Exception {
        // The sequence sleeps about eight seconds, which would freeze the UI thread.
        assertFalse(PhPluginModule.class.getMethod("text").getAnnotation(UniJSMethod.class).uiThread());
    }

    @Test
    public void barsAndReboot() throws Exception {
        PhPluginModule module = Modules.load(PhPluginModule.class, Modules.activity());
        module.navigationBar(true);
        module.navigationBar(false);
        module.statusBar(true);
        module.statusBar(false);
        module.statusBarDrop(true);
        module.statusBarDrop(false);
        module.reboot();
        assertEquals(List.of("navigation bar hidden", "navigation bar shown", "status bar hidden", "status bar shown",
                "status bar pull-down blocked", "status bar pull-down allowed", "device reboots"),
                Modules.logs("PhController"));
    }

    @Test
    public void nothingReachesTheDeviceWithoutAnActivity() throws Exception {
        // Same calls as the other tests, but with the application context, so the expected log is
        // empty.
        PhPluginModule module = Modules.load(PhPluginModule.class, RuntimeEnvironment.getApplication());
        module.led_setting("red", true);
        module.relay_Control(true);
        module.whiteLight_Control(true);
        module.navigationBar(true);
        module.statusBar(true);
        module.statusBarDrop(true);
        module.reboot();
        assertEquals(List.of(), Modules.logs("PhController"));
    }
}
