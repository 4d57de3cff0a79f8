/*
 * Retrofit interface for the mobile v2 REST endpoints, with each path relative to the base URL
 * given in RestClient. GET methods download reference data, readings and punti presa wrapped in
 * ApiEnvelope. POST and PATCH methods upload local records as JSON bodies written with
 * RestClient's Gson. Readings and punti presa can be paged: a count call returns an integer, and a
 * list call takes limit and offset.
 */
package app.rest;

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
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.List;

import app.response.ApiEnvelope;
import app.version.VersionLogBody;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GeaApi {

    /**
     * Declared with a raw ApiEnvelope, so the response payload is given no element type.
     */
    @POST("api/mobile/v2/logger/versionapp")
    Call<ApiEnvelope> logVersionApp(@Body VersionLogBody body);

    @GET("api/mobile/v2/system")
    Call<ApiEnvelope<List<GeaSystem>>> getSystem();

    @GET("api/mobile/v2/form")
    Call<ApiEnvelope<List<Form>>> getForm();

    /**
     * The boolean is sent as refresh=true or refresh=false. getLetture takes the same flag.
     */
    @GET("api/mobile/v2/letture/count")
    Call<ApiEnvelope<Integer>> countLetture(@Query("refresh") boolean refresh);

    /**
     * All three values become query parameters. For example, getLetture(false, 100, 200) requests
     * letture?refresh=false&limit=100&offset=200.
     */
    @GET("api/mobile/v2/letture")
    Call<ApiEnvelope<List<Lettura>>> getLetture(@Query("refresh") boolean refresh,
                                                @Query("limit") int limit,
                                                @Query("offset") int offset);

    @POST("api/mobile/v2/letture/register")
    Call<ApiEnvelope<RegisterResponse>>
            registerLetture(@Body List<Lettura> letture);

    /**
     * Posts the same body as registerLetture; it returns a RegisterCheckResponse.
     */
    @POST("api/mobile/v2/letture/check_register")
    Call<ApiEnvelope<RegisterCheckResponse>>
            checkRegisterLetture(@Body List<Lettura> letture);

    /**
     * Posts a list of integer ids to the acknowledge endpoint. The reply payload is also a list of
     * integers.
     */
    @POST("api/mobile/v2/letture/acknowledge")
    Call<ApiEnvelope<List<Integer>>>
            acknowledgeLetture(@Body List<Integer> carica_letture_acks);

    @GET("api/mobile/v2/letture/get_annullati")
    Call<ApiEnvelope<AbortedReadingsResponse>> getLettureAnnullati();

    /**
     * Same endpoint as getLettureAnnullati, with all=true fixed in the annotation's query string,
     * so the method takes no parameters.
     */
    @GET("api/mobile/v2/letture/get_annullati?all=true")
    Call<ApiEnvelope<AbortedReadingsResponse>> getLettureAnnullatiAll();

    @GET("api/mobile/v2/alert")
    Call<ApiEnvelope<List<Alert>>> getAlerts();

    @GET("api/mobile/v2/locazioni")
    Call<ApiEnvelope<List<Locazione>>> getLocazioni();

    @GET("api/mobile/v2/fascette")
    Call<ApiEnvelope<List<Fascetta>>> getFascette();

    @GET("api/mobile/v2/enti")
    Call<ApiEnvelope<List<Ente>>> getEnti();

    @GET("api/mobile/v2/operazioni")
    Call<ApiEnvelope<List<ActivityOperation>>> getOperazioni();

    @GET("api/mobile/v2/cataloghi")
    Call<ApiEnvelope<List<Catalogo>>> getCataloghi();

    @GET("api/mobile/v2/categorie_cataloghi")
    Call<ApiEnvelope<List<CategorieCatalogo>>> getCategorieCataloghi();

    /**
     * Same path and return type as getLetturisti in ActivationApi.
     */
    @GET("api/mobile/v2/letturisti")
    Call<ApiEnvelope<List<Letturista>>> getLetturisti();

    /**
     * The id fills the {id} segment, and the whole Letturista is sent as the PATCH body.
     */
    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiEnvelope<Letturista>>
            updateLetturista(@Path("id") int id,
                             @Body Letturista letturista);

    /**
     * Sends the same PATCH to the same path as updateLetturista. The two methods differ only in
     * name.
     */
    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiEnvelope<Letturista>> replaceLetturista(@Path("id") int id,
                                                    @Body Letturista letturista);

    @GET("api/mobile/v2/lavorazioni")
    Call<ApiEnvelope<List<Lavorazione>>> getLavorazioni();

    @GET("api/mobile/v2/configurazioni")
    Call<ApiEnvelope<List<Configurazione>>> getConfigurazioni();

    @GET("api/mobile/v2/messaggi")
    Call<ApiEnvelope<List<Messaggio>>> getMessaggi();

    /**
     * The id fills the {id} segment, and the whole Messaggio is sent as the body.
     */
    @PATCH("api/mobile/v2/messaggi/{id}")
    Call<ApiEnvelope<Messaggio>>
            updateMessaggio(@Path("id") int id,
                            @Body Messaggio messaggio);

    @GET("api/mobile/v2/appalti")
    Call<ApiEnvelope<List<Appalto>>> getAppalti();

    @GET("api/mobile/v2/diagnostiche")
    Call<ApiEnvelope<List<Diagnostica>>> getDiagnostiche();

    @GET("api/mobile/v2/sotto_segnalazioni")
    Call<ApiEnvelope<List<SottoSegnalazione>>> getSottoSegnalazioni();

    @GET("api/mobile/v2/segnalazioni")
    Call<ApiEnvelope<List<Segnalazione>>>
            getSegnalazioni();

    @GET("api/mobile/v2/letture_tipi")
    Call<ApiEnvelope<List<TipoRilevazione>>>
            getLettureTipi();

    /**
     * Posts LetturaExtra records to the nuove_utenze register path. The reply payload is a list of
     * integers.
     */
    @POST("api/mobile/v2/nuove_utenze/register")
    Call<ApiEnvelope<List<Integer>>>
            registerNuoveUtenze(@Body List<LetturaExtra> letture);

    /**
     * The reply payload is a list of strings, as with registerRadioDati and registerAttivita.
     */
    @POST("api/mobile/v2/punti_presa")
    Call<ApiEnvelope<List<String>>> registerPuntiPresa(
            @Body List<PuntoPresa> punti_presa);

    /**
     * Pages punti presa with limit and offset. Unlike getLetture there is no refresh flag, and
     * countPuntiPresa takes no parameters.
     */
    @GET("api/mobile/v2/punti_presa")
    Call<ApiEnvelope<List<PuntoPresa>>> getPuntiPresa(@Query("limit") int limit,
                                                      @Query("offset") int offset);

    @GET("api/mobile/v2/punti_presa/count")
    Call<ApiEnvelope<Integer>> countPuntiPresa();

    /**
     * The reply is typed as the same list of PosizioneLetturista that is posted.
     */
    @POST("api/mobile/v2/posizioni_letturisti")
    Call<ApiEnvelope<List<PosizioneLetturista>>> postPosizioniLetturisti(
            @Body List<PosizioneLetturista> loc_record);

    @POST("api/mobile/v2/radiodati")
    Call<ApiEnvelope<List<String>>> registerRadioDati(
            @Body List<RadioDato> radiodati);

    @GET("api/mobile/v2/carichi_terminali")
    Call<ApiEnvelope<List<CaricoTerminale>>> getCaricoTerminali();

    @GET("api/mobile/v2/configurazioni_censimento_prese")
    Call<ApiEnvelope<List<ConfigurazioneCensimentoPrese>>>
            getConfigurazioniCensimentoPrese();

    @POST("api/mobile/v2/attivita/register")
    Call<ApiEnvelope<List<String>>> registerAttivita(
            @Body List<Attivita> attivita);

    @GET("api/mobile/v2/magazzino")
    Call<ApiEnvelope<List<Magazzino>>> getMagazzino();

    /**
     * Posts Magazzino records to update_stato. The reply payload is a list of integers.
     */
    @POST("api/mobile/v2/magazzino/update_stato")
    Call<ApiEnvelope<List<Integer>>> updateMagazzinoStato(
            @Body List<Magazzino> magazzino);

    @GET("api/mobile/v2/magazzino_consumabili")
    Call<ApiEnvelope<List<MagazzinoConsumabili>>> getMagazzinoConsumabili();

    @GET("api/mobile/v2/contatori")
    Call<ApiEnvelope<List<Contatore>>> getContatori();

}
