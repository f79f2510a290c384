/*
 * Tests the module class named system with a Robolectric Activity. setUp loads it and calls
 * initWithContext, which puts "SUCCESS" first in results. The Wi-Fi, Ethernet and Build getters
 * are static and read system services set up through Robolectric shadows, while the Wi-Fi switch
 * and status bar go through the loaded instance.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemModuleTest {
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private system module;

    @Before
    public void setUp() throws Exception {
        activity = Modules.activity();
        module = Modules.load(system.class, activity);
        module.initWithContext(results::add);
    }

    @Test
    public void initWithContextNeedsAnActivity() throws Exception {
        // With no context the SDK instance is null, so init reports "ERROR" after setUp's
        // "SUCCESS".
        Modules.load(system.class, null).initWithContext(results::add);
        assertEquals(List.of("SUCCESS", "ERROR"), results);
    }

    @Test
    public void setWifiEnabledToggles() {
        // Toggling twice must return to the starting state, whatever that state is.
        boolean before = module.getWifiEnabled();
        module.setWifiEnabled();
        assertEquals(!before, module.getWifiEnabled());
        module.setWifiEnabled();
        assertEquals(before, module.getWifiEnabled());
    }

    @Test
    public void wifiAddressIsDottedAndEmptyWhenWifiIsOff() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // The int stores the address with its first octet in the lowest byte: C0=192, A8=168,
        // 00=0, 01=1 read from the low end give 192.168.0.1.
        assertEquals(0x0100A8C0, info.getIpAddress());
        assertEquals("192.168.0.1", system.getWifiIpAddress());
        wifi.setWifiEnabled(false);
        assertEquals("", system.getWifiIpAddress());
    }

    @Test
    public void ethernetAddressIsTheFirstIpv4OfAnEthernetNetwork() throws Exception {
        // With no Ethernet network registered the result is the empty string.
        assertEquals("", system.getEthernetIpAddress());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        // The IPv6 link-local address is added first and must be skipped in favour of the first
        // IPv4 address.
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("10.1.2.3"), 24));
        shadowOf(cm).setLinkProperties(network, properties);
        assertEquals("10.1.2.3", system.getEthernetIpAddress());
    }

    @Test
    public void deviceInfoComesFromBuild() {
        assertEquals(Build.MODEL, system.getModel());
        assertEquals(Build.MANUFACTURER, system.getManufacturer());
        assertEquals(Build.VERSION.RELEASE, system.getVersion());
        assertEquals(Build.VERSION.SDK_INT, system.getSdk());
        assertEquals(Build.getSerial(), system.getSerial());
    }

    @Test
    public void statusBarHidesAndShows() throws Exception {
        module.setStaBar(false);
        // Idling before each check lets any change posted to the main looper take effect.
        Modules.idle();
        assertFalse(module.getStaBarVisible());
        module.setStaBar(true);
        Modules.idle();
        assertTrue(module.getStaBarVisible());
        // A module without an SDK instance reports the bar as visible.
        assertTrue(Modules.load(system.class, null).getStaBarVisible());
    }
}
