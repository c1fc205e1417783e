/*
 * Tests NetworkUtilities against Robolectric's shadow connectivity and Wi-Fi managers. The tests
 * cover how the network type is classified from the Wi-Fi state and the mobile extra info, and how
 * Wi-Fi and mobile data are switched. They also check the timeouts, cookie policy, schemes and
 * proxy of the HTTP client it builds. setUp initializes WiCommon before each test, and tearDown
 * clears the proxy system properties that one test sets.
 */
package com.wiyun.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities.Network;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesTest {
  Application app;
  ConnectivityManager cm;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The shadow of this manager is what network() and the type tests configure.
    cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    WiCommon.initialize(app);
  }

  @After
  public void tearDown() {
    // Without clearing these, a later test would see the proxy set in
    // httpClientMobileTimeoutsAndProxy and get a DEFAULT_PROXY it does not expect.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Sets the Wi-Fi state and the mobile extra info; the active network follows. */
  private void network(NetworkInfo.State wifi, String mobileExtraInfo) {
    // The arguments are detailed state null, type, subtype 0, available true, and the given state.
    NetworkInfo w = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
    NetworkInfo m = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
        NetworkInfo.State.CONNECTED);
    shadowOf(m).setExtraInfo(mobileExtraInfo);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
    // Mobile becomes the active network only when Wi-Fi is DISCONNECTED, so a CONNECTING Wi-Fi
    // stays active.
    shadowOf(cm).setActiveNetworkInfo(wifi == NetworkInfo.State.DISCONNECTED ? m : w);
  }

  private static int[] timeouts(DefaultHttpClient client) {
    HttpParams params = client.getParams();
    // Connect timeout first, then read timeout, which is the order the expected arrays use.
    return new int[] {HttpConnectionParams.getConnectionTimeout(params), HttpConnectionParams.getSoTimeout(params)};
  }

  @Test
  public void networkType() {
    network(NetworkInfo.State.CONNECTED, null);
    assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(app));
    assertTrue(NetworkUtilities.isNetworkConnected(app));
  }

  @Test
  public void networkTypeRules() {
    // Wi-Fi is only connecting but is still the active network, and WIFI is expected even though
    // the mobile info says cmwap.
    network(NetworkInfo.State.CONNECTING, "cmwap");
    assertEquals(Network.WIFI, NetworkUtilities.checkNetwork(app));
    network(NetworkInfo.State.DISCONNECTED, "cmwap");
    assertEquals(Network.CMWAP, NetworkUtilities.checkNetwork(app));
    network(NetworkInfo.State.DISCONNECTED, "cmnet");
    assertEquals(Network.CMNET, NetworkUtilities.checkNetwork(app));
    // With both per-type infos removed, the result still follows the active mobile info (cmnet)
    // left by the previous network() call.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    assertEquals(Network.CMNET, NetworkUtilities.checkNetwork(app));
    // Only clearing the active network makes isNetworkConnected false.
    shadowOf(cm).setActiveNetworkInfo(null);
    assertFalse(NetworkUtilities.isNetworkConnected(app));
  }

  @Test
  public void changeWifiState() {
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    for (boolean on : new boolean[] {false, true}) {
      NetworkUtilities.changeWifiState(app, on);
      // The state change may arrive after changeWifiState returns, so the loop waits up to five
      // seconds of uptime before asserting.
      long end = SystemClock.uptimeMillis() + 5000;
      while (wm.isWifiEnabled() != on && SystemClock.uptimeMillis() < end) {
        Thread.yield();
      }
      assertEquals(on, wm.isWifiEnabled());
    }
  }

  /** An older phone's connectivity service, with the hidden setMobileDataEnabled. */
  public static class OldConnectivityService extends IConnectivityManager.Default {
    /**
     * A thread-safe queue lets the test wait for the call with a timeout. Capacity 4 is more than
     * the single call this test makes.
     */
    final ArrayBlockingQueue<Boolean> calls = new ArrayBlockingQueue<>(4);

    public void setMobileDataEnabled(boolean on) {
      calls.add(on);
    }
  }

  @Test
  public void changeMobileState() throws InterruptedException {
    OldConnectivityService service = new OldConnectivityService();
    // Swaps the ConnectivityManager's binder service for the fake, so changeMobileState reaches
    // setMobileDataEnabled there.
    ReflectionHelpers.setField(cm, "mService", service);
    NetworkUtilities.changeMobileState(app, false);
    // poll waits up to five seconds and gives null if the call never came, which fails the
    // equality.
    assertEquals(Boolean.FALSE, service.calls.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void httpClient() {
    network(NetworkInfo.State.CONNECTED, null);
    DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
    SchemeRegistry schemes = client.getConnectionManager().getSchemeRegistry();
    assertEquals(80, schemes.getScheme("http").getDefaultPort());
    assertEquals(443, schemes.getScheme("https").getDefaultPort());
    // "compatibility" is HttpClient's browser-compatibility cookie policy name.
    assertEquals("compatibility", HttpClientParams.getCookiePolicy(client.getParams()));
    assertArrayEquals(new int[] {10000, 10000}, timeouts(client));
  }

  @Test
  public void httpClientTakesGivenTimeout() {
    // A non-zero timeout is expected to be used as given for both connect and read, with no
    // network() setup beforehand.
    DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(5000);
    assertArrayEquals(new int[] {5000, 5000}, timeouts(client));
  }

  @Test
  public void httpClientMobileTimeoutsAndProxy() {
    // A cmwap mobile network with no system proxy set gets 30000 ms timeouts and no DEFAULT_PROXY.
    network(NetworkInfo.State.DISCONNECTED, "cmwap");
    DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
    assertArrayEquals(new int[] {30000, 30000}, timeouts(client));
    assertNull(client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

    // Utilities.getProxy reads this host and port through android.net.Proxy, and on cmwap the
    // client is expected to route through it.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "3128");
    assertEquals(new HttpHost("127.0.0.1", 3128),
        NetworkUtilities.createBetterHttpClient(0).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
    // On cmnet, no proxy is set even though the system proxy properties are still present.
    network(NetworkInfo.State.DISCONNECTED, "cmnet");
    assertNull(NetworkUtilities.createBetterHttpClient(0).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
  }
}
