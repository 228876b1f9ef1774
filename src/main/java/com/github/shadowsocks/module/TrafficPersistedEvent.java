/*
 * Event object carrying a single profile id as a long.
 */
package com.github.shadowsocks.module;

public class TrafficPersistedEvent {
    public long profileId;

    public TrafficPersistedEvent(long id) {
        this.profileId = id;
    }
}
