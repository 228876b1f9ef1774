/*
 * Two hooks: matches picks a header, and modify returns its replacement.
 */
package com.github.shadowsocks.http.interceptor.curl;

public interface HeaderModifier {
  boolean matches(Header header);

  Header modify(Header header);
}
