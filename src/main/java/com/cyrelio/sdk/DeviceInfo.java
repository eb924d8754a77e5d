/*
 * Carries the device type that init takes from the second token of the server's answer.
 */
package com.cyrelio.sdk;

public class DeviceInfo {
    public String deviceType;
}
