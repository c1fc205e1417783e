/*
 * Finds SIM-slot-specific telephony and SMS binder methods by reflection and routes each request
 * to the one for the requested slot. initialize fills the paired call fields; until it runs, every
 * getter goes to its fallback and every sender to SmsManager. For each operation a loader first
 * looks on the default service for a method taking an extra int slot. Failing that, it looks for a
 * second service or a per-subscription method and stores the default as the slot 0 call and the
 * other as the slot 1 call. Failed lookups or calls fall back to TelephonyManager or SmsManager,
 * which serve only the default SIM.
 */
package com.wiyun.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.wiyun.common.WiCommon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SimTelephony {
  /**
   * Created eagerly; the constructor does no lookups, so all call fields stay null until
   * initialize is invoked.
   */
  static SimTelephony instance = new SimTelephony();
  /**
   * In each pair the first field holds either a slot-taking call, with its alternate null, or the
   * slot 0 call, with the alternate used for slot 1.
   */
  TelephonyCall subscriberIdCall, subscriberIdAltCall, smsCall, smsAltCall, multipartSmsCall, multipartSmsAltCall,
      line1Call, line1AltCall, iccSerialCall, iccSerialAltCall;

  private SimTelephony() {
  }

  private TelephonyCall findCall(String serviceName, String methodName, int nArgs) {
    // Default lookup: slot-aware and exact name, ignoring case.
    return findCallWithOptions(serviceName, methodName, nArgs, true, false);
  }

  /**
   * Scans the public methods of the named service's binder interface for one named methodName. If
   * slotAware is set, a method taking nArgs plus one int is chosen over one taking exactly nArgs,
   * and the int's position (first or last) is recorded in slotLast. If startsWith is set, any
   * method whose name begins with methodName matches. Returns null if the service is missing or nothing
   * matches.
   */
  private TelephonyCall findCallWithOptions(String serviceName, String methodName, int nArgs,
                                            boolean slotAware, boolean startsWith) {
    try {
      Object object = getServiceInterface(serviceName);
      if (object != null) {
        Method ret = null;
        // getMethods returns public methods, inherited ones included, in no guaranteed order, so
        // when several overloads qualify, that order decides which is taken.
        for (Method method : object.getClass().getMethods()) {
          if (slotAware) {
            if (startsWith ? method.getName().startsWith(methodName) : method.getName().equalsIgnoreCase(methodName)) {
              // an extra int parameter, first or last, selects the SIM slot
              if (method.getParameterTypes().length == nArgs + 1) {
                // The last position is tested first, so a method whose first and last parameters
                // are both int counts as slot-last. For example, with nArgs 5, a six-parameter
                // method whose parameter at index 5 is int returns with slotLast true.
                if (method.getParameterTypes()[nArgs].equals(int.class)) {
                  TelephonyCall tc = new TelephonyCall(object, method);
                  tc.multiSim = true;
                  tc.slotLast = true;
                  return tc;
                } else if (method.getParameterTypes()[0].equals(int.class)) {
                  TelephonyCall tc = new TelephonyCall(object, method);
                  tc.multiSim = true;
                  tc.slotLast = false;
                  return tc;
                }
              } else if (method.getParameterTypes().length == nArgs) {
                // An exact-arity match is only remembered, the first one kept, so a slot-taking
                // overload later in the list still takes precedence.
                if (ret == null) {
                  ret = method;
                }
              }
            }
          } else {
            // Without slot awareness the first method with that name, ignoring case, and exact
            // arity is returned at once, and multiSim and slotLast are not set here.
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == nArgs) {
              return new TelephonyCall(object, method);
            }
          }
        }
        return ret == null ? null : new TelephonyCall(object, ret);
      }
    } catch (SecurityException e) {
    } catch (IllegalArgumentException e) {
    }
    return null;
  }

  public static SimTelephony getInstance() {
    return instance;
  }

  /**
   * Gets the named binder from the hidden ServiceManager, then converts it with the static
   * asInterface of the class named by its interface descriptor plus "$Stub". Returns null if the
   * service is absent or any reflective step throws one of the caught types.
   */
  private Object getServiceInterface(String name) {
    try {
      Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
      getService.setAccessible(true);
      IBinder binder = (IBinder) getService.invoke(null, name);
      if (binder == null) return null;
      Method asInterface = Class.forName(binder.getInterfaceDescriptor() + "$Stub")
          .getDeclaredMethod("asInterface", IBinder.class);
      asInterface.setAccessible(true);
      return asInterface.invoke(null, binder);
    } catch (ClassNotFoundException e) {
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    } catch (IllegalArgumentException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    } catch (RemoteException e) {
    }
    return null;
  }

  /**
   * Any Throwable, including a missing class or method, yields null.
   */
  private String getSystemProperty(String prop) {
    String ret = null;
    try {
      Method method = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
      method.setAccessible(true);
      ret = (String) method.invoke(null, prop);
    } catch (Throwable t) {
    }
    return ret;
  }

  /**
   * Slot 0 keeps the default call t unless a slot-taking variant is found. Alternates are tried in
   * the order below and the first non-null wins. If t is absent, or t takes no slot and no
   * alternate is found, the fields are left unchanged, null after a first run, and getSubscriberId
   * uses its fallback.
   */
  private void loadSubscriberIdCalls() {
    TelephonyCall t, a;
    t = findCall("iphonesubinfo", "getSubscriberId", 0);
    if (t == null) return;
    if (t.multiSim) {
      subscriberIdCall = t;
      subscriberIdAltCall = null;
      return;
    } else {
      a = findCall("iphonesubinfo_msim", "getSubscriberId", 0);
      if (a == null) {
        a = findCall("iphonesubinfo2", "getSubscriberId", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo1", "getSubscriberId", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo", "getSubscriberIdOnSubscription", 0);
      }
      if (a == null) {
        // Last resort: any method whose name starts with getSubscriberId, preferring one with an
        // int slot parameter.
        a = findCallWithOptions("iphonesubinfo", "getSubscriberId", 0, true, true);
        if (a != null) {
          // keep the prefix match only if one slot returns the default subscriber id
          if (a.multiSim) {
            String id0 = (String) a.invoke(0);
            String id1 = (String) a.invoke(1);
            // A null TelephonyManager leaves id null, which also drops the candidate.
            TelephonyManager tm = (TelephonyManager) WiCommon.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            String id = null;
            if (tm != null) {
              id = tm.getSubscriberId();
            }
            if (TextUtils.isEmpty(id) || !(id.equals(id0) || id.equals(id1))) {
              a = null;
            }
          }
        }
      }
    }
    // For example, t without a slot plus a found on "iphonesubinfo2" gives slot 0 to t and slot 1
    // to a; a slot-taking a replaces t for both slots.
    if (a != null) {
      if (a.multiSim) {
        subscriberIdCall = a;
        subscriberIdAltCall = null;
      } else {
        subscriberIdCall = t;
        subscriberIdAltCall = a;
      }
    }
  }

  /**
   * Same search order and checks as loadSubscriberIdCalls, applied to getIccSerialNumber and
   * verified against TelephonyManager's SIM serial number.
   */
  private void loadIccSerialNumberCalls() {
    TelephonyCall t, a;
    t = findCall("iphonesubinfo", "getIccSerialNumber", 0);
    if (t == null) return;
    if (t.multiSim) {
      iccSerialCall = t;
      iccSerialAltCall = null;
      return;
    } else {
      a = findCall("iphonesubinfo_msim", "getIccSerialNumber", 0);
      if (a == null) {
        a = findCall("iphonesubinfo2", "getIccSerialNumber", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo1", "getIccSerialNumber", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo", "getIccSerialNumberOnSubscription", 0);
      }
      if (a == null) {
        a = findCallWithOptions("iphonesubinfo", "getIccSerialNumber", 0, true, true);
        if (a != null) {
          // keep the prefix match only if one slot returns the default serial number
          if (a.multiSim) {
            String id0 = (String) a.invoke(0);
            String id1 = (String) a.invoke(1);
            TelephonyManager tm = (TelephonyManager) WiCommon.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            String id = null;
            if (tm != null) {
              id = tm.getSimSerialNumber();
            }
            if (TextUtils.isEmpty(id) || !(id.equals(id0) || id.equals(id1))) {
              a = null;
            }
          }
        }
      }
    }
    if (a != null) {
      if (a.multiSim) {
        iccSerialCall = a;
        iccSerialAltCall = null;
      } else {
        iccSerialCall = t;
        iccSerialAltCall = a;
      }
    }
  }

  private void loadLine1NumberCalls() {
    TelephonyCall t, a;
    t = findCall("iphonesubinfo", "getLine1Number", 0);
    if (t == null) return;
    if (t.multiSim) {
      line1Call = t;
      line1AltCall = null;
      return;
    } else {
      a = findCall("iphonesubinfo_msim", "getLine1Number", 0);
      if (a == null) {
        a = findCall("iphonesubinfo2", "getLine1Number", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo1", "getLine1Number", 0);
      }
      if (a == null) {
        a = findCall("iphonesubinfo", "getLine1NumberOnSubscription", 0);
      }
      if (a == null) {
        a = findCallWithOptions("iphonesubinfo", "getLine1Number", 0, true, true);
        if (a != null) {
          // keep the prefix match only if one slot returns the default line number
          if (a.multiSim) {
            String id0 = (String) a.invoke(0);
            String id1 = (String) a.invoke(1);
            TelephonyManager tm = (TelephonyManager) WiCommon.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            String id = null;
            if (tm != null) {
              id = tm.getLine1Number();
            }
            if (TextUtils.isEmpty(id) || !(id.equals(id0) || id.equals(id1))) {
              a = null;
            }
          }
        }
      }
    }
    if (a != null) {
      if (a.multiSim) {
        line1Call = a;
        line1AltCall = null;
      } else {
        line1Call = t;
        line1AltCall = a;
      }
    }
  }

  /**
   * Searches for five-argument sendText on isms and its alternates in the same order as the id
   * loaders.
   */
  private void loadSmsCalls() {
    TelephonyCall t, a;
    t = findCall("isms", "sendText", 5);
    if (t == null) return;
    if (t.multiSim) {
      smsCall = t;
      smsAltCall = null;
      return;
    } else {
      a = findCall("isms_msim", "sendText", 5);
      if (a == null) {
        a = findCall("isms2", "sendText", 5);
      }
      if (a == null) {
        a = findCall("isms1", "sendText", 5);
      }
      if (a == null) {
        a = findCall("isms", "sendTextOnSubscription", 5);
      }
      if (a == null) {
        // The prefix match is accepted without comparing results, unlike the id loaders.
        a = findCallWithOptions("isms", "sendText", 5, true, true);
      }
    }
    if (a != null) {
      if (a.multiSim) {
        smsCall = a;
        smsAltCall = null;
      } else {
        smsCall = t;
        smsAltCall = a;
      }
    }
  }

  /**
   * Same search as loadSmsCalls for five-argument sendMultipartText, with the prefix match also
   * accepted unchecked.
   */
  private void loadMultipartSmsCalls() {
    TelephonyCall t, a;
    t = findCall("isms", "sendMultipartText", 5);
    if (t == null) return;
    if (t.multiSim) {
      multipartSmsCall = t;
      multipartSmsAltCall = null;
      return;
    } else {
      a = findCall("isms_msim", "sendMultipartText", 5);
      if (a == null) {
        a = findCall("isms2", "sendMultipartText", 5);
      }
      if (a == null) {
        a = findCall("isms1", "sendMultipartText", 5);
      }
      if (a == null) {
        a = findCall("isms", "sendMultipartTextOnSubscription", 5);
      }
      if (a == null) {
        a = findCallWithOptions("isms", "sendMultipartText", 5, true, true);
      }
    }
    if (a != null) {
      if (a.multiSim) {
        multipartSmsCall = a;
        multipartSmsAltCall = null;
      } else {
        multipartSmsCall = t;
        multipartSmsAltCall = a;
      }
    }
  }

  /**
   * A slot-taking call receives the slot directly. Otherwise slot 0 uses the primary call, and any
   * other slot uses the alternate, or returns null when there is none. An exception from either
   * call switches to the default-SIM fallback whatever the slot.
   */
  public String getSubscriberId(int slot) {
    String ret = null;
    try {
      if (subscriberIdCall != null) {
        if (subscriberIdCall.multiSim) {
          ret = (String) subscriberIdCall.call(slot);
        } else {
          if (slot == 0) {
            ret = (String) subscriberIdCall.call();
          } else {
            if (subscriberIdAltCall != null) {
              ret = (String) subscriberIdAltCall.call();
            }
          }
        }
      } else {
        return getSubscriberIdFallback();
      }
    } catch (Exception e) {
      ret = getSubscriberIdFallback();
    }
    return ret;
  }

  /**
   * The same PendingIntent is passed as both the sent and the delivery intent.
   */
  public void sendTextMessage3(int slot, String destinationAddress, String text, PendingIntent pi) {
    sendTextMessage2(slot, destinationAddress, text, pi, pi);
  }

  /**
   * The slot goes first or last according to slotLast, and null fills the service-center argument
   * in each path. A non-zero slot with no alternate sends nothing and reports nothing. An
   * exception resends through SmsManager on the default SIM.
   */
  public void sendTextMessage2(int slot, String destinationAddress, String text, PendingIntent sentIntent,
                               PendingIntent deliveryIntent) {
    try {
      if (smsCall != null) {
        if (smsCall.multiSim) {
          if (smsCall.slotLast) {
            smsCall.call(destinationAddress, null, text, sentIntent, deliveryIntent, slot);
          } else {
            smsCall.call(slot, destinationAddress, null, text, sentIntent, deliveryIntent);
          }
        } else {
          if (slot == 0) {
            smsCall.call(destinationAddress, null, text, sentIntent, deliveryIntent);
          } else {
            if (smsAltCall != null) {
              smsAltCall.call(destinationAddress, null, text, sentIntent, deliveryIntent);
            }
          }
        }
      } else {
        sendTextFallback(destinationAddress, text, sentIntent, deliveryIntent);
      }
    } catch (Exception e) {
      sendTextFallback(destinationAddress, text, sentIntent, deliveryIntent);
    }
  }

  public void sendMultipartTextMessage3(int slot, String destinationAddress, ArrayList<String> texts,
                                        ArrayList<PendingIntent> sentIntents) {
    // sentIntents also serves as the delivery intent list.
    sendMultipartTextMessage2(slot, destinationAddress, texts, sentIntents, sentIntents);
  }

  /**
   * Same routing as sendTextMessage2, with list arguments for the message parts and intents.
   */
  public void sendMultipartTextMessage2(int slot, String destinationAddress, ArrayList<String> texts,
                                        ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
    try {
      if (multipartSmsCall != null) {
        if (multipartSmsCall.multiSim) {
          if (multipartSmsCall.slotLast) {
            multipartSmsCall.call(destinationAddress, null, texts, sentIntents, deliveryIntents, slot);
          } else {
            multipartSmsCall.call(slot, destinationAddress, null, texts, sentIntents, deliveryIntents);
          }
        } else {
          if (slot == 0) {
            multipartSmsCall.call(destinationAddress, null, texts, sentIntents, deliveryIntents);
          } else {
            if (multipartSmsAltCall != null) {
              multipartSmsAltCall.call(destinationAddress, null, texts, sentIntents, deliveryIntents);
            }
          }
        }
      } else {
        sendMultipartTextFallback(destinationAddress, texts, sentIntents, deliveryIntents);
      }
    } catch (Exception e) {
      sendMultipartTextFallback(destinationAddress, texts, sentIntents, deliveryIntents);
    }
  }

  /**
   * SmsManager.getDefault targets the default subscription, so whichever slot was requested is not
   * used here.
   */
  protected void sendTextFallback(String destinationAddress, String text, PendingIntent sentIntent,
                                  PendingIntent deliveryIntent) {
    SmsManager.getDefault().sendTextMessage(destinationAddress, null, text, sentIntent, deliveryIntent);
  }

  protected void sendMultipartTextFallback(String destinationAddress, ArrayList<String> texts,
                                           ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
    SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, null, texts, sentIntents, deliveryIntents);
  }

  /**
   * Same routing and fallback as getSubscriberId, using the ICC serial number calls.
   */
  public String getIccSerialNumber(int slot) {
    String ret = null;
    try {
      if (iccSerialCall != null) {
        if (iccSerialCall.multiSim) {
          ret = (String) iccSerialCall.call(slot);
        } else {
          if (slot == 0) {
            ret = (String) iccSerialCall.call();
          } else {
            if (iccSerialAltCall != null) {
              ret = (String) iccSerialAltCall.call();
            }
          }
        }
      } else {
        return getIccSerialNumberFallback();
      }
    } catch (Exception e) {
      ret = getIccSerialNumberFallback();
    }
    return ret;
  }

  /**
   * Each loader writes only its own pair of fields, so their order does not matter. Running it
   * again overwrites a pair only when a default call is found.
   */
  public void initialize() {
    loadSubscriberIdCalls();
    loadSmsCalls();
    loadLine1NumberCalls();
    loadIccSerialNumberCalls();
    loadMultipartSmsCalls();
  }

  /**
   * Fixed at 2, whatever the device or the calls found.
   */
  public int getSimCount() {
    return 2;
  }

  public String getLine1Number(int slot) {
    String ret = null;
    try {
      if (line1Call != null) {
        if (line1Call.multiSim) {
          ret = (String) line1Call.call(slot);
        } else {
          if (slot == 0) {
            ret = (String) line1Call.call();
          } else {
            if (line1AltCall != null) {
              ret = (String) line1AltCall.call();
            }
          }
        }
      } else {
        return getLine1NumberFallback();
      }
    } catch (Exception e) {
      ret = getLine1NumberFallback();
    }
    return ret;
  }

  /**
   * Tries TelephonyManager first; if that gives an empty id, calls the default iphonesubinfo
   * getSubscriberId with no slot. The result may still be null or empty.
   */
  protected String getSubscriberIdFallback() {
    TelephonyManager tm = (TelephonyManager) WiCommon.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String ret = null;
    if (tm != null) {
      ret = tm.getSubscriberId();
    }
    if (TextUtils.isEmpty(ret)) {
      TelephonyCall subInfoCall = findCallWithOptions("iphonesubinfo", "getSubscriberId", 0, false, false);
      if (subInfoCall != null) {
        ret = (String) subInfoCall.invoke();
      }
    }
    return ret;
  }

  /**
   * A non-empty gsm.sim.state_1 decides slot 0 and gsm.sim.state_2 decides slot 1, each from its
   * first comma-separated entry. Otherwise gsm.sim.state is split on commas; with two entries the
   * slot picks one, so "READY,ABSENT" gives true for 0 and false for 1. With another count only
   * slot 0 is answered, from entry 0. When nothing decides, true is returned.
   */
  public boolean isSimReady(int slot) {
    String state = getSystemProperty("gsm.sim.state_1");
    if (!TextUtils.isEmpty(state) && slot == 0) {
      return state.split(",")[0].equals("READY");
    }
    state = getSystemProperty("gsm.sim.state_2");
    if (!TextUtils.isEmpty(state) && slot == 1) {
      return state.split(",")[0].equals("READY");
    }
    state = getSystemProperty("gsm.sim.state");
    if (!TextUtils.isEmpty(state)) {
      String[] states = state.split(",");
      if (states.length == 2) {
        return states[slot].equals("READY");
      } else if (slot == 0) {
        return states[slot].equals("READY");
      }
    }
    return true;
  }

  /**
   * Same two-step fallback as getSubscriberIdFallback, for the SIM serial number.
   */
  protected String getIccSerialNumberFallback() {
    TelephonyManager tm = (TelephonyManager) WiCommon.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String ret = null;
    if (tm != null) {
      ret = tm.getSimSerialNumber();
    }
    if (TextUtils.isEmpty(ret)) {
      TelephonyCall subInfoCall = findCallWithOptions("iphonesubinfo", "getIccSerialNumber", 0, false, false);
      if (subInfoCall != null) {
        ret = (String) subInfoCall.invoke();
      }
    }
    return ret;
  }

  protected String getLine1NumberFallback() {
    TelephonyManager tm = (TelephonyManager) WiCommon.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    String ret = null;
    if (tm != null) {
      ret = tm.getLine1Number();
    }
    if (TextUtils.isEmpty(ret)) {
      TelephonyCall subInfoCall = findCallWithOptions("iphonesubinfo", "getLine1Number", 0, false, false);
      if (subInfoCall != null) {
        ret = (String) subInfoCall.invoke();
      }
    }
    return ret;
  }
}
