/*
 * Declares the Retrofit calls for reading question categories and the questions within a category,
 * paged by offset and limit in the path.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.response.question.QuestionPojo;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface Question {

    @GET("/api/question/category/{offset}/{limit}")
    Observable<QuestionPojo> getListCategories(@Path("offset") Integer offset, @Path("limit") Integer limit);

    /**
     * Same endpoint as getListCategories, but it returns a Call, so the caller runs it with
     * execute or enqueue rather than subscribing.
     */
    @GET("/api/question/category/{offset}/{limit}")
    Call<QuestionPojo> getList(@Path("offset") Integer offset, @Path("limit") Integer limit);

    @GET("/api/question/{categoryID}/{offset}/{limit}")
    Observable<QuestionPojo> getListQuestions(@Path("categoryID") Integer categoryID, @Path("offset") Integer offset, @Path("limit") Integer limit);
}
