/*
 * Retrofit interface with one GET to function_gea_bomb.php, sending the company code as azienda
 * plus uid, and returning a BaseResponseResult.
 */
package app.rest;

import it.fenletec.gea5.rest.entities.BaseResponseResult;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeaBombApi {

    @GET("function_gea_bomb.php")
    Call<BaseResponseResult> fetchGeaBomb(@Query("azienda") String codiceAzienda,
                                      @Query("uid") String uid);
}
