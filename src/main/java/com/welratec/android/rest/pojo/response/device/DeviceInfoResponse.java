/*
 * Empty response type, so the device reply's fields are ignored.
 */
package com.welratec.android.rest.pojo.response.device;

public class DeviceInfoResponse {
}
