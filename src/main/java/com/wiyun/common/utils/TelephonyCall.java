package com.wiyun.common.utils;

import java.lang.reflect.Method;

/**
 * A method found on a telephony service's interface, with the object to invoke it on. multiSim
 * tells that it takes an extra int for the SIM slot, and slotLast whether that int comes last.
 */
class TelephonyCall {
  Object object;
  Method method;
  /**
   * Both start false, meaning a call with no slot argument, until whoever resolves the method sets
   * them.
   */
  boolean multiSim, slotLast;

  TelephonyCall(Object object, Method method) {
    this.object = object;
    this.method = method;
  }

  /**
   * Any failure is thrown to the caller, which falls back.
   */
  Object call(Object... args) throws Exception {
    // A failure inside the invoked method arrives wrapped in InvocationTargetException.
    return method.invoke(object, args);
  }

  /**
   * Same as call, but any failure gives null.
   */
  Object invoke(Object... args) {
    try {
      return call(args);
    } catch (Exception e) {
      return null;
    }
  }
}
