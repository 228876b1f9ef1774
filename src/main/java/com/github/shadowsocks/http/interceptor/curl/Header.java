package com.github.shadowsocks.http.interceptor.curl;

/**
 * One request header as CurlBuilder writes it.
 */
public class Header {
  /**
   * Final fields; a modifier that changes a header yields another Header.
   */
  private final String name;
  private final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String name() {
    return name;
  }

  public String value() {
    return value;
  }
}
