/*
 * Declares one Retrofit GET request sending the azienda and uid query parameters, returning a
 * BaseResponseResult call.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.rest.entities.BaseResponseResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CheckService {
    /**
     * The relative path resolves against the Retrofit base URL, and Retrofit omits null query
     * values.
     */
    @GET("function_gea_bomb.php")
    Call<BaseResponseResult> checkGea(@Query("azienda") String azienda, @Query("uid") String uuid);
}
