/*
 * Holds the extra curl options; the constructor is private, so EMPTY, with no options, is the only
 * instance this class creates.
 */
package com.github.shadowsocks.http.interceptor.curl;

import java.util.Collections;
import java.util.List;

/**
 * Extra curl options, written right after "curl".
 */
public class Options {
  public static final Options EMPTY = new Options(Collections.<String>emptyList());

  private final List<String> options;

  private Options(List<String> options) {
    this.options = options;
  }

  public List<String> list() {
    return options;
  }
}
