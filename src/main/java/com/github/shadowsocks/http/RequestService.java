package com.github.shadowsocks.http;

/**
 * Request业务接口
 */
public interface RequestService {
}
