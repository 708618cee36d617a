/*
 * Notified when a device connects or disconnects.
 */
package com.midera.tqlpencomm.listener;

public interface TQLDeviceListener {

    void onConnected();

    void onDisconnected();
}
