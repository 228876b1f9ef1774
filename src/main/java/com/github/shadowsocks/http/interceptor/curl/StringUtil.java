/*
 * Joins each token's string form with the delimiter between them, e.g. tokens a, b, c with ", "
 * give "a, b, c"; no tokens give "".
 */
package com.github.shadowsocks.http.interceptor.curl;

abstract class StringUtil {
  public static String join(CharSequence delimiter, Iterable tokens) {
    StringBuilder sb = new StringBuilder();
    boolean firstTime = true;
    for (Object token : tokens) {
      if (firstTime) {
        firstTime = false;
      } else {
        sb.append(delimiter);
      }
      sb.append(token);
    }
    return sb.toString();
  }
}
