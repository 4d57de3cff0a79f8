package app.rest;

import app.response.GeaBombPayload;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeaBombApi {

    /**
     * The path has no "api/" prefix, unlike the other interfaces.
     */
    @GET("function_gea_bomb.php")
    Call<GeaBombPayload> fetchGeaBomb(@Query("azienda") String codiceAzienda,
                                      @Query("uid") String uid);
}
