/*
 * Static helpers for connectivity, SIM data and SMS. checkNetwork classifies the current link, and
 * createBetterHttpClient uses that result to choose default timeouts and, for CMWAP, a proxy. The
 * SIM and SMS methods take a slot index and pass straight to the SimTelephony singleton, so their
 * results depend on which binder calls that singleton has loaded. The two state-changing methods
 * run their system call on a new background thread and return at once without reporting success.
 */
package com.wiyun.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.wiyun.common.WiCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class NetworkUtilities {
  /**
   * checkNetwork returns only NONE, WIFI, CMWAP or CMNET.
   */
  public enum Network {
    UNCHECKED,
    NONE,
    WIFI,
    CMWAP,
    CMNET,
  }

  /**
   * The caller gets no result; setMobileDataEnabled ignores its own failures on the background
   * thread.
   */
  public static void changeMobileState(final Context ctx, final boolean on) {
    new Thread() {
      @Override
      public void run() {
        setMobileDataEnabled(ctx, on);
      }
    }.start();
  }

  public static void changeWifiState(Context ctx, final boolean on) {
    // The WifiManager is fetched on the calling thread, so only the enable call runs in the
    // background; the boolean returned by setWifiEnabled is discarded.
    final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    new Thread() {
      @Override
      public void run() {
        wifiManager.setWifiEnabled(on);
      }
    }.start();
  }

  /**
   * Wi-Fi is checked first, so a connected or connecting Wi-Fi link wins over mobile; NONE is
   * returned only when no ConnectivityManager is available.
   */
  public static Network checkNetwork(Context ctx) {
    ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connManager == null) return Network.NONE;
    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifi != null && wifi.isConnectedOrConnecting()) return Network.WIFI;
    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    // CMWAP needs the mobile network's extra info to equal "cmwap" exactly, case included; every
    // other case, including no mobile network info at all, ends at CMNET.
    if (mobile != null && "cmwap".equals(mobile.getExtraInfo()))
      return Network.CMWAP;
    return Network.CMNET;
  }

  /**
   * The thread-safe pooled connection manager lets one client serve concurrent requests. For
   * example, timeout 0 on a mobile link gives 30000 ms connect and socket timeouts, while timeout
   * 5000 gives 5000 ms on any link.
   */
  public static DefaultHttpClient createBetterHttpClient(int timeout) {
    Network network = checkNetwork(WiCommon.getContext());

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    try {
      // If the SslSocketFactory constructor throws, the exception is ignored and the client is
      // built with only the http scheme registered, so https URLs have no scheme to connect
      // through.
      schemeRegistry.register(new Scheme("https", new SslSocketFactory(), 443));
    } catch (Exception e) {
    }

    BasicHttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
    // Disabling Expect: 100-continue sends request bodies without waiting for an interim response.
    HttpProtocolParams.setUseExpectContinue(params, false);
    HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

    // a non-zero argument sets both timeouts, in milliseconds
    if (timeout != 0) {
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);
    } else {
      HttpConnectionParams.setConnectionTimeout(params,
          network == Network.WIFI ? 10000 : 30000);
      HttpConnectionParams.setSoTimeout(params,
          network == Network.WIFI ? 10000 : 30000);
    }

    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

    DefaultHttpClient ret = new DefaultHttpClient(manager, params);
    // The proxy is set only for CMWAP and only when Utilities.getProxy returns non-null; otherwise
    // connections go direct.
    if (network == Network.CMWAP) {
      HttpHost proxy = Utilities.getProxy();
      if (proxy != null) {
        ret.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      }
    }
    return ret;
  }

  public static String getIccid(int slot) {
    return SimTelephony.getInstance().getIccSerialNumber(slot);
  }

  public static String getLineNumber(int slot) {
    return SimTelephony.getInstance().getLine1Number(slot);
  }

  public static int getNumberOfSims() {
    return SimTelephony.getInstance().getSimCount();
  }

  public static String getOpeartorCode(int slot) {
    String imsi = getSubscriberId(slot);
    // Takes the first five characters of the subscriber id; an empty id or one of five characters
    // or fewer gives "". For example "12345678901" yields "12345".
    return TextUtils.isEmpty(imsi) ? "" : imsi.length() > 5 ? imsi.substring(0, 5) : "";
  }

  public static String getSubscriberId(int slot) {
    return SimTelephony.getInstance().getSubscriberId(slot);
  }

  /**
   * Unlike checkNetwork, this looks at the active network of any type and counts a connecting one
   * as connected; a missing manager or no active network gives false.
   */
  public static boolean isNetworkConnected(Context ctx) {
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni == null ? false : ni.isConnectedOrConnecting();
  }

  public static boolean isSimReady(int slot) {
    return SimTelephony.getInstance().isSimReady(slot);
  }

  public static void sendMultipartTextMessage(int slot, String number, ArrayList<String> messages,
                                              ArrayList<PendingIntent> sentIntents) {
    // SimTelephony passes sentIntents as the delivery intent list too.
    SimTelephony.getInstance().sendMultipartTextMessage3(slot, number, messages, sentIntents);
  }

  public static void sendMultipartTextMessage(int slot, String number, ArrayList<String> messages,
                                              ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveredIntents) {
    SimTelephony.getInstance().sendMultipartTextMessage2(slot, number, messages, sentIntents, deliveredIntents);
  }

  public static void sendTextMessage(int slot, String number, String msg, PendingIntent pi) {
    SimTelephony.getInstance().sendTextMessage3(slot, number, msg, pi);
  }

  public static void sendTextMessage(int slot, String number, String msg, PendingIntent sentIntent,
                                     PendingIntent deliveryIntent) {
    SimTelephony.getInstance().sendTextMessage2(slot, number, msg, sentIntent, deliveryIntent);
  }

  /**
   * Reads the ConnectivityManager's private mService field by reflection and calls
   * setMobileDataEnabled(boolean) on that object. If the manager is null, the field or method is
   * absent, or the call throws, the exception is ignored and nothing changes.
   */
  public static void setMobileDataEnabled(Context ctx, boolean on) {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      Class cmClass = Class.forName(cm.getClass().getName());
      Field fService = cmClass.getDeclaredField("mService");
      fService.setAccessible(true);
      Object iConnectivityManager = fService.get(cm);
      Class icmClass = Class.forName(iConnectivityManager.getClass().getName());
      Method mSetMobileDataEnabled = icmClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
      mSetMobileDataEnabled.setAccessible(true);
      mSetMobileDataEnabled.invoke(iConnectivityManager, on);
    } catch (Exception e) {
    }
  }
}
