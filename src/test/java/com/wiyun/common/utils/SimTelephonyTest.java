/*
 * Tests SimTelephony and the SIM and SMS calls of NetworkUtilities by registering fake telephony
 * binder services in Robolectric's ServiceManager before WiCommon.initialize resolves the calls.
 * The subscriber-info fake has slot-taking methods. The SMS fakes take the slot last or first, and
 * some of their calls throw to exercise the fallbacks to TelephonyManager and the default
 * SmsManager. setUp installs a fresh SimTelephony singleton so calls resolved in one test don't
 * carry into the next.
 */
package com.wiyun.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ISms;
import com.wiyun.common.WiCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimTelephonyTest {
  Application app;
  TelephonyManager tm;
  /**
   * One immutable broadcast intent, so the tests can check that the same object reaches the SMS
   * service.
   */
  PendingIntent sent;

  /** A dual-SIM phone's subscriber info service; its line number call fails. */
  public static class SubInfo extends IPhoneSubInfo.Default {
    /**
     * Returned unchanged; null where a test doesn't read the ICCID.
     */
    final String iccid;

    SubInfo(String iccid) {
      this.iccid = iccid;
    }

    /**
     * Taking an int slot is what makes the resolved subscriberIdCall multiSim. The slot digit
     * completes a 15-character id, for example slot 1 gives 460021234567891.
     */
    public String getSubscriberId(int slot) {
      return "46002123456789" + slot;
    }

    /**
     * This takes no slot, so slot 1's ICCID comes only from a second service registered as
     * iphonesubinfo2.
     */
    public String getIccSerialNumber() {
      return iccid;
    }

    /**
     * Throws so getLineNumber must fall back to TelephonyManager's line number.
     */
    public String getLine1Number(int slot) {
      throw new IllegalStateException("no line number");
    }
  }

  /** A dual-SIM phone's SMS service taking the slot last; it records what it sends. */
  public static class SlotLastSms extends ISms.Default {
    final List<Object> sent = new ArrayList<>();

    public void sendText(String dest, String sc, String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
                         int slot) {
      // Records the arguments in order, so the assertions also check which intent went into which
      // parameter.
      sent.addAll(Arrays.asList(dest, text, sentIntent, deliveryIntent, slot));
    }

    public void sendMultipartText(String dest, String sc, List<String> texts, List<PendingIntent> sentIntents,
                                  List<PendingIntent> deliveryIntents, int slot) {
      sent.addAll(Arrays.asList(dest, texts, sentIntents, deliveryIntents, slot));
    }
  }

  /** A dual-SIM phone's SMS service taking the slot first; its multipart call fails. */
  public static class SlotFirstSms extends ISms.Default {
    final List<Object> sent = new ArrayList<>();

    public void sendText(int slot, String dest, String sc, String text, PendingIntent sentIntent,
                         PendingIntent deliveryIntent) {
      sent.addAll(Arrays.asList(slot, dest, text));
    }

    public void sendMultipartText(int slot, String dest, String sc, List<String> texts,
                                  List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) {
      // Throws so that multipart sending must fall back to the default SmsManager.
      throw new IllegalStateException("radio off");
    }
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    sent = PendingIntent.getBroadcast(app, 0, new Intent("sent"), PendingIntent.FLAG_IMMUTABLE);
    // Builds the instance by reflection and replaces the singleton, so each test resolves its
    // calls against the services it registers.
    SimTelephony.instance = ReflectionHelpers.callConstructor(SimTelephony.class);
  }

  /** The fakes stay registered in the sandbox: plain services that offer no call take their place. */
  @After
  public void tearDown() {
    ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, new IPhoneSubInfo.Default());
    ShadowServiceManager.addBinderService("iphonesubinfo2", IPhoneSubInfo.class, new IPhoneSubInfo.Default());
    ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default());
  }

  @Test
  public void initializeKeepsContextAndResolvesSimCalls() {
    ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, new SubInfo(null));
    WiCommon.initialize(app);
    assertSame(app, WiCommon.getContext());
    // multiSim is set because SubInfo's getSubscriberId takes a slot argument.
    assertTrue(SimTelephony.getInstance().subscriberIdCall.multiSim);
  }

  @Test
  public void simIdentity() {
    ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, new SubInfo(null));
    WiCommon.initialize(app);
    assertEquals("460021234567890", NetworkUtilities.getSubscriberId(0));
    assertEquals("460021234567891", NetworkUtilities.getSubscriberId(1));
    // The operator code is the first five characters of slot 1's id, 460021234567891, giving
    // 46002.
    assertEquals("46002", NetworkUtilities.getOpeartorCode(1));
    assertEquals(2, NetworkUtilities.getNumberOfSims());
  }

  @Test
  public void operatorCodeOfShortOrMissingImsi() {
    WiCommon.initialize(app);
    // With no fake registered, the id comes from the shadow TelephonyManager; a five-character id
    // and a null id both give an empty code.
    shadowOf(tm).setSubscriberId("46001");
    assertEquals("", NetworkUtilities.getOpeartorCode(0));
    shadowOf(tm).setSubscriberId(null);
    assertEquals("", NetworkUtilities.getOpeartorCode(0));
  }

  @Test
  public void singleSimCallWithAlternativeServiceAndFailingCall() {
    ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, new SubInfo("icc0"));
    // Each slot reads its ICCID from its own service: icc0 from iphonesubinfo and icc1 from
    // iphonesubinfo2.
    ShadowServiceManager.addBinderService("iphonesubinfo2", IPhoneSubInfo.class, new SubInfo("icc1"));
    shadowOf(tm).setLine1Number("13800138000");
    WiCommon.initialize(app);
    assertEquals("icc0", NetworkUtilities.getIccid(0));
    assertEquals("icc1", NetworkUtilities.getIccid(1));
    // Slot 1 gets the TelephonyManager's number because SubInfo's per-slot line number call
    // throws.
    assertEquals("13800138000", NetworkUtilities.getLineNumber(1));
  }

  @Test
  public void simState() {
    // Comma-separated per-slot states: slot 0 READY, slot 1 ABSENT.
    ShadowSystemProperties.override("gsm.sim.state", "READY,ABSENT");
    assertTrue(NetworkUtilities.isSimReady(0));
    assertFalse(NetworkUtilities.isSimReady(1));
  }

  @Test
  public void simStateRules() {
    // With no state property overridden in this test, slot 1 is expected to be ready.
    assertTrue(NetworkUtilities.isSimReady(1));
    ShadowSystemProperties.override("gsm.sim.state", "ABSENT,ABSENT,READY");
    assertFalse(NetworkUtilities.isSimReady(0));
    // Slot 1 is expected to be ready here even though the second comma-separated entry is ABSENT.
    assertTrue(NetworkUtilities.isSimReady(1));
    // The per-slot properties, numbered from 1, take over from the combined list: slot 0 now reads
    // READY from gsm.sim.state_1, and slot 1 reads ABSENT from gsm.sim.state_2.
    ShadowSystemProperties.override("gsm.sim.state_1", "READY");
    ShadowSystemProperties.override("gsm.sim.state_2", "ABSENT");
    assertTrue(NetworkUtilities.isSimReady(0));
    assertFalse(NetworkUtilities.isSimReady(1));
  }

  @Test
  public void sms() {
    SlotLastSms sms = new SlotLastSms();
    ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    WiCommon.initialize(app);
    NetworkUtilities.sendTextMessage(1, "10086", "hi", sent);
    // The four-argument send passes its single intent as both the sent and the delivery intent,
    // and the slot goes last.
    assertEquals(Arrays.asList("10086", "hi", sent, sent, 1), sms.sent);
    sms.sent.clear();
    ArrayList<String> parts = new ArrayList<>(Arrays.asList("a", "b"));
    ArrayList<PendingIntent> intents = new ArrayList<>(Arrays.asList(sent, sent));
    NetworkUtilities.sendMultipartTextMessage(1, "10086", parts, intents, null);
    // A null delivery list is passed through as null.
    assertEquals(Arrays.asList("10086", parts, intents, null, 1), sms.sent);
  }

  @Test
  public void smsSlotFirstAndFailingCallFallsBack() {
    SlotFirstSms sms = new SlotFirstSms();
    ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    WiCommon.initialize(app);
    NetworkUtilities.sendTextMessage(1, "10086", "hi", sent, null);
    // SlotFirstSms records the slot first, matching the order of its parameters.
    assertEquals(Arrays.asList(1, "10086", "hi"), sms.sent);
    ArrayList<String> parts = new ArrayList<>(Arrays.asList("a", "b"));
    NetworkUtilities.sendMultipartTextMessage(1, "10086", parts, null);
    // The slot-first multipart call threw, so the parts are expected at the default SmsManager.
    assertEquals(parts, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
  }
}
