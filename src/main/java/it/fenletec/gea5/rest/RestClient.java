/*
 * Builds Retrofit service proxies over OkHttp and obtains OAuth2 tokens for them. Every service
 * shares the static GSON instance, which maps only @Expose fields and turns JSON nulls and
 * unparsable numbers into 0 or an empty string. Both service builders pin the certificates listed
 * in the R.array.certificates resource. authenticate posts a password grant to the device's
 * rest_server and stores accessToken and refreshToken in the preference_gea SharedPreferences. The
 * service builders read that store when building an authenticated client, so a token saved by
 * authenticate is picked up only by services built afterwards. getServiceLog differs from
 * getService only by logging each request.
 */
package it.fenletec.gea5.rest;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import it.fenletec.gea5.R;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.ServerAddress;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.deserializer.DateDeserializer;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    /*
     * STATIC CONSTANT
     */
    public final static Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .registerTypeAdapter(Double.class, new TypeAdapter<Double>(){
                // Reads Double fields leniently. JSON null and unparsable text both become 0.0
                // instead of failing the whole response.
                @Override
                public Double read(JsonReader reader) throws IOException {
                    // nextNull consumes the null token so the reader moves on to the next value.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0.0;
                    }
                    // nextString accepts both a JSON string and a JSON number, so "12.5" and 12.5
                    // both parse. Booleans or objects throw here, outside the try.
                    String stringValue = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE ="+ stringValue);
                    try{
                        // Text such as "12,5" fails Double.parseDouble and is returned as 0.0,
                        // with the JSON path logged.
                        double value = Double.parseDouble(stringValue);
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0.0;

                    }
                }

                @Override
                public void write(JsonWriter writer, Double value) throws IOException {
                    // Writes 0.0 for null so that serializeNulls never emits null for this type.
                    if (value == null) {
                        writer.value(0.0);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(double.class, new TypeAdapter<Double>(){
                // Repeats the Double logic for primitive double fields, since Gson matches the
                // exact registered type and boxed and primitive need separate registration.
                @Override
                public Double read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0.0;
                    }
                    String stringValue = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE ="+ stringValue);
                    try{
                        double value = Double.parseDouble(stringValue);
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0.0;
                    }
                }

                @Override
                public void write(JsonWriter writer, Double value) throws IOException {
                    if (value == null) {
                        writer.value(0.0);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Long.class, new TypeAdapter<Long>(){
                @Override
                public Long read(JsonReader reader) throws IOException {

                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0L;
                    }
                    // Only whole numbers parse, e.g. "7" gives 7, while "7.0" fails Long.parseLong
                    // and gives 0.
                    String stringValue = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE LONG ="+ stringValue);
                    try{
                        Long value = Long.parseLong(stringValue);
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "Long NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0L;
                    }
                }

                @Override
                public void write(JsonWriter writer, Long value) throws IOException {
                    if (value == null) {
                        writer.value(0L);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Integer.class, new TypeAdapter<Integer>(){
                @Override
                public Integer read(JsonReader reader) throws IOException {

                    // Null becomes 0. Unlike the Double and Long adapters, the raw text is not
                    // logged before parsing.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0;
                    }
                    String stringValue = reader.nextString();
                    try{
                        Integer value = Integer.parseInt(stringValue);
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "Integer NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0;
                    }
                }

                @Override
                public void write(JsonWriter writer, Integer value) throws IOException {
                    if (value == null) {
                        // The long literal 0l writes the same JSON number 0 as an int would.
                        writer.value(0l);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(int.class, new TypeAdapter<Integer>(){
                // Same rules as the Integer adapter, registered separately for primitive int
                // fields.
                @Override
                public Integer read(JsonReader reader) throws IOException {

                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0;
                    }
                    String stringValue = reader.nextString();
                    try{
                        Integer value = Integer.parseInt(stringValue);
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "integer NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0;
                    }
                }

                @Override
                public void write(JsonWriter writer, Integer value) throws IOException {
                    if (value == null) {
                        writer.value(0l);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Float.class, new TypeAdapter<Float>(){
                @Override
                public Float read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0.0f;
                    }
                    String stringValue = reader.nextString();
                    try{
                        Float value = Float.parseFloat(stringValue);
                        return value;
                    }catch (NumberFormatException e)
                    {
                        Log.d("TRASMISSIONE", "Float NUMBER FORMAT EXCEPTIOn "+ reader.getPath());
                        return 0.0f;
                    }
                }

                @Override
                public void write(JsonWriter writer, Float value) throws IOException {
                    if (value == null) {
                        writer.value(0.0f);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(String.class, new TypeAdapter<String>(){
                @Override
                public String read(JsonReader reader) throws IOException {
                    // Null becomes "" so String fields read from the server are never null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return "";
                    }
                    try{
                        // A JSON number comes back as its text, e.g. 5 becomes "5". A failing read
                        // is caught and turned into "".
                        String value = reader.nextString();
                        return value;
                    }catch (Exception e)
                    {
                        Log.d("TRASMISSIONE", "String NUMBER FORMAT EXCEPTIOn "+ reader.getPath()+"Are we beign serious?");
                        return "";
                    }
                }

                @Override
                public void write(JsonWriter writer, String value) throws IOException {
                    // Writes "" for null so that serializeNulls never emits null for strings.
                    if (value == null) {
                        writer.value("");
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    /*
     * PUBLIC STATIC METHOD
     */
    public static <T> T getService(Context context, Class<T> clazz){
        // Shortcut to the configured REST server with authentication enabled.
        return getService(context, ServerAddress.Rest.getServerAddress(), clazz, true);
    }

    public static <T> T getServiceLog(Context context, Class<T> clazz){
        // Logging counterpart of the shortcut above, with the same server and authentication.
        return getServiceLog(context, ServerAddress.Rest.getServerAddress(), clazz, true);
    }

    public static <T> T getServiceLog(Context context, String base_url, final Class<T> serviceClass, boolean auth) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs request and response headers and full bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        CertificatePinner certificatePinner = getCertificatePinner(context);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner);

        // Application interceptors run in the order they are added, so this one logs the request
        // before the header and authentication interceptors below change it.
        httpClient.addInterceptor(logging);
        // Read, connect and write timeouts are each 300 seconds.
        httpClient.readTimeout(300, TimeUnit.SECONDS);
        httpClient.connectTimeout(300, TimeUnit.SECONDS);
        httpClient.writeTimeout(300, TimeUnit.SECONDS);


        // Retrofit delivers asynchronous callbacks on this single thread, one at a time, instead
        // of on the Android main thread.
        ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
        httpClient.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Logs the service class name, HTTP method and URL. The body is written into a
                // local buffer and the original request then continues unchanged.
                GeaApplication.log.info(serviceClass.getSimpleName()+" TRASMISSIONE {} {}", request.method(),request.url());
                RequestBody requestBody = request.body();
                Buffer buffer = new Buffer();
                if (requestBody!=null)
                    requestBody.writeTo(buffer);
                return chain.proceed(request);
            }
        });
        if(auth) {
            final SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
            httpClient.addInterceptor(new HttpHeadersInterceptor());
            // The access token passed here is the one in preferences at build time, or "" if none
            // is stored. The authenticator receives the whole storage rather than a single value.
            httpClient.addInterceptor(new AuthenticationInterceptor(preferencesStorage.get("accessToken", "")));
            httpClient.authenticator(new TokenAuthenticator(preferencesStorage));
        }
        // Retrofit requires a base URL ending in "/", so one is appended when missing, e.g.
        // "srv/api" becomes "srv/api/".
        return new Retrofit.Builder()
                .baseUrl((base_url.endsWith("/") ? base_url : base_url+"/"))
                .client(httpClient.build())
                .callbackExecutor(httpExecutor)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(serviceClass);
    }
    /**
     * Builds the same client as getServiceLog without the logging interceptors.
     */
    public static <T> T getService(Context context, String base_url, final Class<T> serviceClass, boolean auth) {
        CertificatePinner certificatePinner = getCertificatePinner(context);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner);
        ExecutorService httpExecutor = Executors.newSingleThreadExecutor();

        httpClient.readTimeout(300, TimeUnit.SECONDS);
        httpClient.connectTimeout(300, TimeUnit.SECONDS);
        httpClient.writeTimeout(300, TimeUnit.SECONDS);

        if(auth) {
            final SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));

            httpClient.addInterceptor(new HttpHeadersInterceptor());
            httpClient.addInterceptor(new AuthenticationInterceptor(preferencesStorage.get("accessToken", "")));
            httpClient.authenticator(new TokenAuthenticator(preferencesStorage));
        }

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl((base_url.endsWith("/") ? base_url : base_url+"/"))
                        .client(httpClient.build())
                        .callbackExecutor(httpExecutor)
                        .addConverterFactory(GsonConverterFactory.create(GSON))
                        .build();
        T service = retrofit.create(serviceClass);
        return service;
    }

    public static boolean authenticate(Context context, String username, String password) {
        // AppContext.Dispositivo must already be set; its fields supply the OAuth2 client
        // credentials and server root.
        Dispositivo dispositivo = AppContext.Dispositivo;  // Dispositivo contiene client_id e client_secret
        // Built with OkHttp defaults, so the pinning, timeouts and interceptors of the service
        // builders do not apply to this call.
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .add("client_id", dispositivo.oauth2_client_id)
                .add("client_secret", dispositivo.oauth2_client_secret)
                .build();
        Request request = new Request.Builder()
                .url(dispositivo.rest_server + "oauth/token")
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        try {
            // A synchronous call that blocks until the response arrives. On Android, running it on
            // the main thread throws, so callers need a background thread.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                // Estrarre i token dalla risposta
                JSONObject jsonResponse = new JSONObject(responseBody);
                // getString throws JSONException when either token is missing, which returns false
                // without saving anything.
                String accessToken = jsonResponse.getString("access_token");
                String refreshToken = jsonResponse.getString("refresh_token");
                // Salva i token nelle SharedPreferences
                SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
                // These keys are the ones read back by getService and getServiceLog when auth is
                // true.
                preferencesStorage.set("accessToken", accessToken);
                preferencesStorage.set("refreshToken", refreshToken);
                Log.d("AuthDebug", "Token salvati correttamente.");
                return true;
            } else {
                // A non-2xx response only logs its code and message and leads to false.
                Log.e("AuthDebug", "Richiesta non riuscita. Codice: " + response.code() + ", Messaggio: " + response.message());
            }
        } catch (IOException e) {
            Log.e("AuthDebug", "Errore durante l'esecuzione della richiesta", e);
        } catch (JSONException e) {
            Log.e("AuthDebug", "Errore durante il parsing del JSON", e);
        }
        return false;
    }

    /**
     * Return an instance of CertificatePinner for the configuration:
     * OkHttpClient mClient = new OkHttpClient.Builder().certificatePinner(<here>).build();;
     * returns instance of CertificatePinner for the current environment
     *
     * @param context
     */
    public static CertificatePinner getCertificatePinner(Context context) {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        String[] fingerPrints = context.getResources().getStringArray(R.array.certificates);

        // Each entry must contain a "|"; with no "|", parts[1] does not exist and the call throws.
        for (String fingerPrint : fingerPrints) {
            // formato "host|hash"
            String[] parts = fingerPrint.split("\\|", 2);
            // The split limit of 2 cuts only at the first "|", e.g. "h|k" adds host h with pin
            // "sha256/k".
            builder.add(parts[0], "sha256/" + parts[1]);


        }

        return builder.build();
    }

}
