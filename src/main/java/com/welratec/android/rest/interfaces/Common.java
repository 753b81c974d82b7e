/*
 * Declares the Retrofit calls for shared data: the versions supported for an OS, a horoscope for a
 * sign and date, paged earnings and paged purchasable items for an OS. Only the earnings and items
 * calls declare the authorization header.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.response.common.get_earnings_pojo.EarningsPojo;
import com.welratec.android.rest.pojo.response.common.list_of_supported_versions.VersionsModel;
import com.welratec.android.rest.pojo.response.common.purchasable_items.PurchasableItemPojo;
import com.welratec.android.rest.pojo.response.horoscope.HoroscopeResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Common {

    /**
     * The os value is sent as a query parameter here, but as a path segment in
     * getPurchasableItems.
     */
    @GET("/api/common/versions")
    Observable<VersionsModel> getVersions(
            @Query("os") String os
    );

    /**
     * SGN is a primitive int, so it is always sent; date is a String and is omitted from the query
     * when null.
     */
    @GET("/api/horoscope")
    Observable<HoroscopeResponse> getHoroscope(
            @Query("SGN") int SGN,
            @Query("date") String date
    );

    @GET("/api/common/earnings/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<EarningsPojo> getEarnings(@Path("offset") Integer offset, @Path("limit") Integer limit);

    @GET("/api/common/item/{os}/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<PurchasableItemPojo> getPurchasableItems(@Path("os") String os, @Path("offset") Integer offset, @Path("limit") Integer limit);
}
