/*
 * Checks YxPluginModule under Robolectric. With an Activity, its device calls match the Build
 * values and reach YxDeviceManager's log. With the bare Application, they answer 无权限 and add
 * nothing to that log. The GPIO writes and add are checked separately.
 */
package com.example.sysplugin;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YxPluginModuleTest {

    @Test
    public void deviceCallsReachTheDeviceManagerOnlyWithAnActivity() throws Exception {
        YxPluginModule module = Modules.load(YxPluginModule.class, Modules.activity());
        assertEquals(Build.MODEL, module.getAndroidModle());
        assertEquals(Build.getSerial(), module.getSerialno());
        // The empty alternative lets the check pass where no non-loopback IPv4 interface exists,
        // because the stub then returns an empty string.
        assertTrue(module.getIpAddress().matches("|\\d+\\.\\d+\\.\\d+\\.\\d+"));
        module.setNavBarNew(true);
        module.rebootNow();
        assertEquals(List.of("setNavBarNew(true): navigation bar setting applied", "rebootNow: device reboots"),
                Modules.logs("YxDeviceManager"));

        YxPluginModule noActivity = Modules.load(YxPluginModule.class, RuntimeEnvironment.getApplication());
        assertEquals("无权限", noActivity.getAndroidModle());
        assertEquals("无权限", noActivity.getSerialno());
        assertEquals("无权限", noActivity.getIpAddress());
        noActivity.setNavBarNew(false);
        noActivity.rebootNow();
        // There are still only two entries, because the calls made without an Activity added
        // nothing to the YxDeviceManager log.
        assertEquals(2, Modules.logs("YxDeviceManager").size());
    }

    @Test
    public void gpioWritesGoToTheVendorFile() throws Exception {
        // /proc/oem_gpio exists only on the vendor's kernel; here each write reports it missing.
        YxPluginModule module = Modules.load(YxPluginModule.class, Modules.activity());
        module.setDoor("开");
        module.setLed("io61");
        module.startActivity();
        // The first two writes each log found error. Then startActivity logs 关 before its own
        // write also logs found error.
        assertEquals(List.of("found error", "found error", "关", "found error"), Modules.logs("m5612"));
    }

    @Test
    public void addSums() {
        assertEquals(5, new YxPluginModule().add(2, 3));
    }
}
