/*
 * Declares the Retrofit endpoints the mobile client uses against the v2 mobile API. Reference data
 * comes from parameterless GETs, while letture and punti presa are fetched in pages whose totals
 * come from matching count endpoints. Field data goes up in POST batches whose replies list ids or
 * keys. Every method only builds a Call, and nothing is sent until the caller runs execute or
 * enqueue; each Call can run once. Paths carry no leading slash, so they resolve beneath the base
 * URL set on the Retrofit instance.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SyncDownService {
    @GET("api/mobile/v2/dispositivi/{id}")
    Call<ApiResponse<Dispositivo>> getDispositivo(@Path("id") int id);

    /**
     * Retrofit appends refresh, limit and offset as query parameters. With limit 100, a count of
     * 250 is covered by offsets 0, 100 and 200.
     */
    @GET("api/mobile/v2/letture")
    Call<ApiResponse<List<Lettura>>> getLetture(@Query( "refresh" ) boolean refresh, @Query( "limit" ) int limit, @Query( "offset" ) int offset);

    /**
     * Takes the same refresh flag as getLetture, so the total and the pages it sizes are requested
     * under matching conditions. The total arrives as an Integer inside ApiResponse.
     */
    @GET("api/mobile/v2/letture/count")
    Call<ApiResponse<Integer>> getLettureCount(@Query( "refresh" ) boolean refresh);

    /**
     * Posts the whole batch as one JSON body. The RegisterResponse reply carries the successful
     * ids, plus the error and invalid counts.
     */
    @POST("api/mobile/v2/letture/register")
    Call<ApiResponse<RegisterResponse>> uploadLetture(@Body List<Lettura> letture);

    /**
     * Sends a list of integer ids and receives a list of integer ids back in the same envelope.
     */
    @POST("api/mobile/v2/letture/acknowledge")
    Call<ApiResponse<List<Integer>>> lettureAcknowledgeSync(@Body List<Integer> ids);

    /**
     * Posts the same body type as uploadLetture but expects RegisterCheckResponse, where errors is
     * an id list rather than a count.
     */
    @POST("api/mobile/v2/letture/check_register")
    Call<ApiResponse<RegisterCheckResponse>> checkUploadLetture(@Body List<Lettura> letture);

    /**
     * Paged like getLetture but without a refresh flag; getPuntiPresaCount gives the total used to
     * size the pages.
     */
    @GET("api/mobile/v2/punti_presa")
    Call<ApiResponse<List<PuntoPresa>>> getPuntiPresa(@Query( "limit" ) int limit, @Query( "offset" ) int offset);

    @GET("api/mobile/v2/punti_presa/count")
    Call<ApiResponse<Integer>> getPuntiPresaCount();

    /**
     * Replies for the punti presa, radio data and attivita uploads are string lists, while the
     * lettureExtra and magazzino uploads reply with integer lists.
     */
    @POST("api/mobile/v2/punti_presa")
    Call<ApiResponse<List<String>>> uploadPuntiPresa(@Body List<PuntoPresa> puntiPresa);

    @POST("api/mobile/v2/radiodati")
    Call<ApiResponse<List<String>>> uploadRadioDati(@Body List<RadioDato> radioDati);

    @POST("api/mobile/v2/posizioni_letturisti")
    Call<ApiResponse<List<PosizioneLetturista>>> uploadPosizioneLetturista(@Body List<PosizioneLetturista> posizioni);

    @POST("api/mobile/v2/nuove_utenze/register")
    Call<ApiResponse<List<Integer>>> uploadLettureExtra(@Body List<LetturaExtra> lettureExtra);

    @POST("api/mobile/v2/attivita/register")
    Call<ApiResponse<List<String>>> uploadAttivita(@Body List<Attivita> attivita);

    @GET("api/mobile/v2/appalti")
    Call<ApiResponse<List<Appalto>>> getAppalti();

    @GET("api/mobile/v2/cataloghi")
    Call<ApiResponse<List<Catalogo>>> getCataloghi();

    @GET("api/mobile/v2/categorie_cataloghi")
    Call<ApiResponse<List<CategorieCatalogo>>> getCategorieCataloghi();

    @GET("api/mobile/v2/contatori")
    Call<ApiResponse<List<Contatore>>> getContatori();

    @GET("api/mobile/v2/enti")
    Call<ApiResponse<List<Ente>>> getEnti();

    @GET("api/mobile/v2/form")
    Call<ApiResponse<List<Form>>> getForm();

    @GET("api/mobile/v2/letturisti")
    Call<ApiResponse<List<Letturista>>> getLetturisti();

    @GET("api/mobile/v2/messaggi")
    Call<ApiResponse<List<Messaggio>>> getMessaggi();

    @GET("api/mobile/v2/lavorazioni")
    Call<ApiResponse<List<Lavorazione>>> getLavorazioni();

    @GET("api/mobile/v2/locazioni")
    Call<ApiResponse<List<Locazione>>> getLocazioni();

    @GET("api/mobile/v2/alert")
    Call<ApiResponse<List<Alert>>> getAlert();

    @GET("api/mobile/v2/operazioni")
    Call<ApiResponse<List<ActivityOperation>>> getOperations();

    @GET("api/mobile/v2/letture_tipi")
    Call<ApiResponse<List<TipoRilevazione>>> getTipiRilevazione();

    @GET("api/mobile/v2/segnalazioni")
    Call<ApiResponse<List<Segnalazione>>> getSegnalazioni();

    @GET("api/mobile/v2/sotto_segnalazioni")
    Call<ApiResponse<List<SottoSegnalazione>>> getSottoSegnalazioni();

    @GET("api/mobile/v2/carichi_terminali")
    Call<ApiResponse<List<CaricoTerminale>>> getCarichiTerminali();

    @GET("api/mobile/v2/diagnostiche")
    Call<ApiResponse<List<Diagnostica>>> getDiagnostiche();

    @GET("api/mobile/v2/configurazioni")
    Call<ApiResponse<List<Configurazione>>> getConfigurazioni();

    @GET("api/mobile/v2/configurazioni_censimento_prese")
    Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> getConfigurazioniCensimentoPrese();

    /**
     * Call<Void> makes Retrofit discard the response body, so only the status and headers reach
     * the caller.
     */
    @POST("api/mobile/v2/sniffer")
    Call<Void> sendSnifferData(@Body List<Sniffer> snifferData);

    /**
     * Uses the raw ApiResponse type, so its payload is not bound to any element type.
     */
    @POST("api/mobile/v2/logger/versionapp")
    Call<ApiResponse> sendActionAndVersionApp(@Body LoggerVersionApp loggerVersionApp);

    @GET("api/mobile/v2/magazzino")
    Call<ApiResponse<List<Magazzino>>> getMagazzino();

    @GET("api/mobile/v2/fascette")
    Call<ApiResponse<List<Fascetta>>> getFascette();

    @POST("api/mobile/v2/magazzino/update_stato")
    Call<ApiResponse<List<Integer>>> uploadMagazzino(@Body List<Magazzino> magazzino);

    @GET("api/mobile/v2/system")
    Call<ApiResponse<List<GeaSystem>>> getSystem();

    @GET("api/mobile/v2/magazzino_consumabili")
    Call<ApiResponse<List<MagazzinoConsumabili>>> getMagazzinoConsumabili();

    /**
     * The all=true query is fixed inside the path literal, and that is the only difference from
     * getAbortedReading. Both replies map to AbortedReadingsResponse.
     */
    @GET("api/mobile/v2/letture/get_annullati?all=true")
    Call<ApiResponse<AbortedReadingsResponse>> getAbortedReadingReset();

    @GET("api/mobile/v2/letture/get_annullati")
    Call<ApiResponse<AbortedReadingsResponse>> getAbortedReading();

    /**
     * updateFcmToken and updateNumeroTerminale hit the same PATCH route with a Letturista body,
     * and {id} is replaced by the integer argument.
     */
    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiResponse<Letturista>> updateFcmToken(@Path("id") int letteratoreId, @Body Letturista dto);

    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiResponse<Letturista>> updateNumeroTerminale(@Path("id") int letteratoreId, @Body Letturista letturistaToUpdate);

    /**
     * PATCHes one message by id and returns the Messaggio carried in the reply.
     */
    @PATCH("api/mobile/v2/messaggi/{id}")
    Call<ApiResponse<Messaggio>> updateMessaggio(@Path("id") int messaggioId, @Body Messaggio messaggio);
}
