/*
 * Declares the POST to GetAdvs used by AdvApiClient; all four arguments travel as query parameters
 * and the reply stays an unparsed body.
 */
package com.fenbetec.callwebservice;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface InterfaceWebserviceString {
    @POST("GetAdvs")
    Call<ResponseBody> GetAdvs(@Query("languageCode") String languageCode, @Query("uiid") String uiid, @Query("code") String code, @Query("os") String os);
}
