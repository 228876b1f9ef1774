/*
 * Turns one OkHttp request into a curl command string for logging. The constructor does all the
 * reading up front: URL, method, a copy of the body text and the headers after the modifiers.
 * build() then only assembles text and can be called repeatedly.
 */
package com.github.shadowsocks.http.interceptor.curl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Builds the curl command line of a request: options, method, headers (after the modifiers),
 * content type, body (at most limit bytes) and url, joined by the delimiter.
 */
public class CurlBuilder {
  private static final String CONTENT_TYPE = "Content-Type";
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final String url;
  private final String method;
  private final List<String> options;
  private final List<Header> headers = new ArrayList<>();
  private final String delimiter;
  private String contentType;
  private String body;

  public CurlBuilder(Request request, long limit, List<HeaderModifier> headerModifiers,
                     Options options, String delimiter) {
    this.url = request.url().toString();
    this.method = request.method();
    this.options = options.list();
    this.delimiter = delimiter;
    RequestBody requestBody = request.body();
    if (requestBody != null) {
      MediaType type = requestBody.contentType();
      if (type != null) {
        contentType = type.toString();
      }
      body = readBody(requestBody, type, limit);
    }
    for (int i = 0; i < request.headers().size(); i++) {
      Header header = new Header(request.headers().name(i), request.headers().value(i));
      // Only the first modifier that matches a header is applied; if it returns null, the header
      // is dropped.
      for (HeaderModifier modifier : headerModifiers) {
        if (modifier.matches(header)) {
          header = modifier.modify(header);
          break;
        }
      }
      if (header != null) {
        headers.add(header);
      }
    }
  }

  /**
   * Writes the whole body into a buffer, then decodes at most limit bytes with the content type's
   * charset, or UTF-8 when none is given; e.g. a 5000-byte body with limit 1024 logs its first
   * 1024 bytes.
   */
  private static String readBody(RequestBody requestBody, MediaType type, long limit) {
    try {
      Buffer buffer = new Buffer();
      requestBody.writeTo(buffer);
      Charset charset = type == null ? UTF_8 : type.charset(UTF_8);
      return buffer.readString(Math.min(buffer.size(), limit), charset);
    } catch (IOException e) {
      // A failing write does not stop logging; the error text takes the place of the body.
      return "Error while reading body: " + e;
    }
  }

  public String build() {
    List<String> parts = new ArrayList<>();
    parts.add("curl");
    parts.addAll(options);
    parts.add("-X " + method.toUpperCase());
    boolean hasContentType = false;
    for (Header header : headers) {
      parts.add("-H \"" + header.name() + ":" + header.value() + "\"");
      hasContentType |= CONTENT_TYPE.equalsIgnoreCase(header.name());
    }
    // The body's content type is added only when no header already names Content-Type (compared
    // ignoring case), so it is not written beside an existing one.
    if (contentType != null && !hasContentType) {
      parts.add("-H \"" + CONTENT_TYPE + ":" + contentType + "\"");
    }
    if (body != null) {
      parts.add("-d '" + body + "'");
    }
    parts.add("\"" + url + "\"");
    return StringUtil.join(delimiter, parts);
  }
}
