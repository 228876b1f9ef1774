/*
 * Event object carrying one background service state to whoever receives it.
 */
package com.github.shadowsocks.module;

import com.github.shadowsocks.bg.BaseService;

public class ServiceStateEvent {
    public ServiceStateEvent(BaseService.State state) {
        this.state = state;
    }

    public BaseService.State state;
}
