/*
 * OkHttp interceptor that logs each outgoing request as a cURL command between two marker lines,
 * then passes the original request on unchanged. CurlBuilder produces the command text from the
 * body-size limit, header modifiers, options and delimiter held here.
 */
package com.github.shadowsocks.http.interceptor;

import com.github.shadowsocks.http.interceptor.curl.CurlBuilder;
import com.github.shadowsocks.http.interceptor.curl.HeaderModifier;
import com.github.shadowsocks.http.interceptor.curl.Loggable;
import com.github.shadowsocks.http.interceptor.curl.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自定义打印okhttp请求得到的CURL命令
 */
public class CurlInterceptor implements Interceptor {

    private final Loggable logger;
    private final String delimiter;
    private final long limit;
    private final List<HeaderModifier> headerModifiers = new ArrayList<>();
    private final Options options;

    public CurlInterceptor(
            Loggable logger,
            long limit,
            List<HeaderModifier> headerModifiers,
            Options options,
            String delimiter) {
        this.logger = logger;
        this.limit = limit;
        // The modifiers are copied into this object's own list, so later changes to the caller's
        // list do not affect it.
        this.headerModifiers.addAll(headerModifiers);
        this.options = options;
        this.delimiter = delimiter;
    }

    public CurlInterceptor(Loggable logger) {
        this(
                logger,
                (1L << 20L), // 1 MiB
                Collections.emptyList(),
                Options.EMPTY,
                " ");
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // CurlBuilder works on a rebuilt copy, while the chain proceeds with the untouched
        // original request.
        Request copy = request.newBuilder().build();
        String curl = new CurlBuilder(copy, limit, headerModifiers, options, delimiter).build();
        logger.log("╭====== cURL (" + request.url() + ")");
        logger.log(curl);
        logger.log("╰====== (copy and paste the above line to a terminal)");
        return chain.proceed(request);
    }
}
