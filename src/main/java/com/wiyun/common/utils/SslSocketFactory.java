package com.wiyun.common.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of createBetterHttpClient, trusting the platform's certificates.
 */
public class SslSocketFactory extends SSLSocketFactory {
  public SslSocketFactory() throws GeneralSecurityException {
    // The cast picks the key store constructor; a null store leaves trust to the system default
    // certificates.
    super((KeyStore) null);
  }
}
