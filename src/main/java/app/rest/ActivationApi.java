/*
 * Retrofit interface for two calls: one activates a central and returns a Dispositivo wrapped in
 * ApiEnvelope, the other lists Letturista records.
 */
package app.rest;

import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

import java.util.List;

import app.response.ApiEnvelope;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Endpoint di attivazione della centrale + lista letturisti.
 */
public interface ActivationApi {

    /**
     * The first argument goes out as the uid query parameter, the second as company_code.
     */
    @GET("api/attivazione_centrale.php")
    Call<ApiEnvelope<Dispositivo>> activateCentral(@Query("uid") String codiceAzienda,
                                                         @Query("company_code") String codiceUniversale);

    @GET("api/mobile/v2/letturisti")
    Call<ApiEnvelope<List<Letturista>>> getLetturisti();
}
