/*
 * Fetches the ad list from a remote ad server as raw JSON text. Field initialisers build a
 * Retrofit client with a Gson converter at the base URL, then a proxy of
 * InterfaceWebserviceString. fetchAdvs posts the language, install id and app id through that
 * proxy and returns the response body as a string, or the empty string on any failure.
 */
package com.fenbetec.callwebservice;

import okhttp3.ResponseBody;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdvApiClient {
    // The ad server's address; the system property "advapi.url" points runs at another server.
    private String baseUrl = System.getProperty("advapi.url", "http://api.advserver.example/advapi/v1/");
    /**
     * Built during field initialisation, so it depends on baseUrl being declared above it;
     * Retrofit rejects a base URL that does not end in a slash.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    InterfaceWebserviceString service = retrofit.create(InterfaceWebserviceString.class);
    /**
     * Holds only the most recent call; each fetchAdvs overwrites it.
     */
    Call<ResponseBody> pendingCall;

    public AdvApiClient(){

    }

    /**
     * Runs the request synchronously and blocks the calling thread until the server answers. Any
     * failure, including a missing body that makes resp null, is printed and leaves the result as
     * "", so callers cannot tell an error from an empty reply.
     */
    public String fetchAdvs(String languageCode, String iid, String appId){
        String json = "";
        Log.e("con", languageCode + "-" + appId + "-" + iid + "-android");
        // appId goes into the "code" query parameter and iid into "uiid"; the OS value is fixed to
        // "android".
        pendingCall = service.GetAdvs(languageCode, iid, appId, "android");
        try {
            ResponseBody resp = pendingCall.execute().body();
            json = resp.string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
