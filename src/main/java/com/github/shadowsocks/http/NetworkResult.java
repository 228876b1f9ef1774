/*
 * Generic response wrapper: the payload is in data, and the code and message are in a nested
 * Status. getCode, getMsg and toString read through status, so they throw when status is null.
 */
package com.github.shadowsocks.http;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class NetworkResult<T> implements Serializable {

    public T data;
    public Status status;

    public int getCode() {
        return status.code;
    }

    public String getMsg() {
        return status.msg;
    }

    @Override
    public String toString() {
        return "NetworkResult{" +
                "\n" +
                "code=" + getCode() + "\n" +
                ", msg='" + getMsg() +
                "\n" +
                ", data=" + data +
                "\n" +
                '}';
    }

    public abstract static class Status {
        public int code;
        public String msg;
    }
}
