/*
 * Retrofit interface with one GET call to api/mobile/v2/letturisti returning a list of Letturista
 * wrapped in ApiResponse.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Interfaccia per la gestione delle chiamate REST
 */
public interface ActivationService {

    @GET("api/mobile/v2/letturisti")
    Call<ApiResponse<List<Letturista>>> activateDeviceClient();
}
