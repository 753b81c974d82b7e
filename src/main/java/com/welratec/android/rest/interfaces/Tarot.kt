/*
 * Declares Retrofit GET endpoints for tarot spread types, spread cards and yes-no data, plus
 * country, state and city lookups for reports. Each call returns an RxJava Observable that emits
 * the parsed response body.
 */
package com.welratec.android.rest.interfaces

import com.welratec.android.model.SpreadTypeModel
import com.welratec.android.model.YesNoResponse
import com.welratec.android.rest.pojo.response.tarot.CityItem
import com.welratec.android.rest.pojo.response.tarot.CountryItem
import com.welratec.android.rest.pojo.response.tarot.CountryStateOption
import com.welratec.android.rest.pojo.response.tarot.SpreadResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Interface of requests from http site
 */
interface Tarot {
    /**
     * The paths begin with a slash, so Retrofit resolves them from the host root and drops any
     * path in the base URL.
     */
    @GET("/api/tarot/spread-type/")
    fun spreadType() : Observable<List<SpreadTypeModel>>

    @GET("/api/tarot/yes-no-q/")
    fun getYesNo() : Observable<YesNoResponse>

    /**
     * Each query value is converted to text, URL-encoded and appended, so spread("abc", 3)
     * requests /api/tarot/spread-card/?spreadUuid=abc&cardAmount=3.
     */
    @GET("/api/tarot/spread-card/")
    fun spread(@Query("spreadUuid") uuid : String,
               @Query("cardAmount") amount : Int) : Observable<SpreadResponse>

    @Headers("authorization: ")
    @GET("/api/report/find/country-or-state")
    fun findCountry(@Query("countryOrState") countryOrState : String) : Observable<List<CountryItem>>

    @Headers("authorization: ")
    @GET("/api/report/find/city")
    fun findCity(@Query("countryISO") countryISO : String,
                 @Query("city") city : String) : Observable<List<CityItem>>

    @Headers("authorization: ")
    @GET("/api/report/country-state-options")
    fun countryStateOptions() : Observable<List<CountryStateOption>>
}
