/*
 * Sets a subscriber id on Robolectric's emulated TelephonyManager, initializes the library, then
 * prints what NetworkUtilities reports for the network, the HTTP client it builds, each SIM slot
 * and SIM readiness. Last, it sends a text through slot 0 and reads it back from the shadow of the
 * default SmsManager.
 */
package com.wiyun.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.wiyun.common.utils.NetworkUtilities;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Plays an app's part on Robolectric's emulated phone: run it with mvn -q test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // Gives slot 0 a subscriber id to print; the operator code printed for that slot is expected
    // to be taken from its first five characters.
    shadowOf(tm).setSubscriberId("460001234567890");

    // Must come before the NetworkUtilities calls below, which rely on the context and SIM calls
    // it sets up.
    WiCommon.initialize(app);

    System.out.println("network: " + NetworkUtilities.checkNetwork(app) + ", connected: "
        + NetworkUtilities.isNetworkConnected(app));
    // A timeout of 0 asks for the default, which the tests expect to be 10000 ms on Wi-Fi and
    // 30000 ms on a cmwap mobile network.
    DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
    System.out.println("http client: connect timeout "
        + HttpConnectionParams.getConnectionTimeout(client.getParams()) + " ms, read timeout "
        + HttpConnectionParams.getSoTimeout(client.getParams()) + " ms, schemes "
        + client.getConnectionManager().getSchemeRegistry().getSchemeNames());
    for (int slot = 0; slot < NetworkUtilities.getNumberOfSims(); slot++) {
      System.out.println("slot " + slot + ": subscriber id " + NetworkUtilities.getSubscriberId(slot)
          + ", operator code " + NetworkUtilities.getOpeartorCode(slot));
    }
    System.out.println("SIM 0 ready: " + NetworkUtilities.isSimReady(0));

    // With no multi-SIM SMS service offering the call, the message is expected to go out through
    // the default SmsManager, whose shadow is read on the next line.
    NetworkUtilities.sendTextMessage(0, "10086", "hello", null);
    ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    System.out.println("SMS through slot 0: to " + sent.getDestinationAddress() + ", text \""
        + sent.getText() + "\"");
  }
}
