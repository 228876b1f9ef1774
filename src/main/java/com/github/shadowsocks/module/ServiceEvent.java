/*
 * Event object carrying a list of profiles, handed to its receivers by reference.
 */
package com.github.shadowsocks.module;

import com.github.shadowsocks.database.Profile;

import java.util.ArrayList;

public class ServiceEvent {
    public ArrayList<Profile> serviceList;

    public ServiceEvent(ArrayList<Profile> list) {
        this.serviceList = list;
    }
}
