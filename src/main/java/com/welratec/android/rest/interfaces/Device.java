/*
 * Declares one authenticated Retrofit call that posts a DeviceRequest and returns the server's
 * DeviceInfoResponse.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.request.device.DeviceRequest;
import com.welratec.android.rest.pojo.response.device.DeviceInfoResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Device {
    @POST("/api/device")
    @Headers("authorization: ")
    Observable<DeviceInfoResponse> updateDeviceInfo(@Body DeviceRequest deviceInfoRequest);
}
