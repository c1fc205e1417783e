package com.wiyun.common.utils;

import android.net.Proxy;

import org.apache.http.HttpHost;

public class Utilities {
  /**
   * The phone's HTTP proxy, or null when none is set.
   */
  public static HttpHost getProxy() {
    String host = Proxy.getDefaultHost();
    // The port is read only when a host is set; without a host no proxy is used.
    return host == null ? null : new HttpHost(host, Proxy.getDefaultPort());
  }
}
