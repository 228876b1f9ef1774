/*
 * Receives text lines; CurlInterceptor sends each logged line here.
 */
package com.github.shadowsocks.http.interceptor.curl;

public interface Loggable {
  void log(String message);
}
