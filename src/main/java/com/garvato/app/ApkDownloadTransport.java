/*
 * Builds an OkHttp client with short connect and read timeouts, while each whole download call may
 * last five minutes.
 */
package com.garvato.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class ApkDownloadTransport {
  static OkHttpClient createClient() {
    return new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .callTimeout(5, TimeUnit.MINUTES)
      .build();
  }
}
