package com.wiyun.common;

import android.content.Context;

import com.wiyun.common.utils.SimTelephony;

public class WiCommon {
  static Context context;

  /**
   * Must be called by the app before any other call of the library. Keeps the application context
   * and resolves the per-slot SIM calls.
   */
  public static void initialize(Context ctx) {
    // Keeps the application context rather than the caller's, so an activity passed in is not held
    // for as long as this static field lives.
    context = ctx.getApplicationContext();
    SimTelephony.getInstance().initialize();
  }

  public static Context getContext() {
    return context;
  }
}
