/*
 * Builds the shared Gson and the Retrofit services for the REST API, and performs the OAuth2
 * login. The Gson is forgiving about numbers and strings: nulls and unparsable values become zero
 * or "" instead of failing. The createService methods build an OkHttpClient with certificate pins
 * from resources and 300-second timeouts. When auth is requested, they also add JSON headers, a
 * bearer token read from encrypted preferences and a refresh authenticator. login stores the
 * access and refresh tokens that those clients read when built.
 */
package app.rest;

import android.content.Context;
import android.util.Log;

import app.core.AppState;
import app.core.RestServerUrl;

import ca.mimic.oauth2library.OAuth2Client;
import ca.mimic.oauth2library.OAuthResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.deserializer.DateDeserializer;
import it.fenletec.gea5.smat.R;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import app.prefs.EncryptedPreferences;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    public static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .registerTypeAdapter(Double.class, new TypeAdapter<Double>() {

                @Override
                public Double read(JsonReader reader) throws IOException {
                    // A JSON null reads as 0.0, so Double fields are never left null by this
                    // adapter.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0.0;
                    }
                    // nextString accepts JSON numbers as well as strings, so both 3.5 and "3.5"
                    // give 3.5. Text such as "abc" is logged with its JSON path and becomes 0.0.
                    String asString = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE =" + asString);
                    try {
                        Double d = Double.parseDouble(asString);
                        return d;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn " + reader.getPath());
                        return 0.0;
                    }
                }

                @Override
                public void write(JsonWriter writer, Double value) throws IOException {
                    // A null Double is sent as 0.0, never as JSON null.
                    if (value == null) {
                        writer.value(0.0);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Double.TYPE, new TypeAdapter<Double>() {

                // Same rules as the boxed Double adapter, applied to primitive double fields.
                @Override
                public Double read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0.0;
                    }
                    String asString = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE =" + asString);
                    try {
                        Double d = Double.parseDouble(asString);
                        return d;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn " + reader.getPath());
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
            .registerTypeAdapter(Long.class, new TypeAdapter<Long>() {

                // Long.parseLong rejects decimals, so 12.0 in the JSON is logged and read as 0,
                // while 12 or "12" reads as 12.
                @Override
                public Long read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0l;
                    }
                    String targetStr = reader.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE LONG =" + targetStr);
                    try {
                        Long l = Long.parseLong(targetStr);
                        return l;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Long NUMBER FORMAT EXCEPTIOn " + reader.getPath());
                        return 0l;
                    }
                }

                @Override
                public void write(JsonWriter writer, Long value) throws IOException {
                    if (value == null) {
                        writer.value(0l);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Integer.class, new TypeAdapter<Integer>() {

                // parseInt also rejects values outside the int range: for example, 3000000000 is
                // logged and read as 0.
                @Override
                public Integer read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0;
                    }
                    String targetStr = reader.nextString();
                    try {
                        Integer i = Integer.parseInt(targetStr);
                        return i;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Integer NUMBER FORMAT EXCEPTIOn " + reader.getPath());
                        return 0;
                    }
                }

                @Override
                public void write(JsonWriter writer, Integer value) throws IOException {
                    // A null Integer is written as the long 0, which appears in the JSON as 0.
                    if (value == null) {
                        writer.value(0l);
                        return;
                    }
                    writer.value(value);
                }
            })
            .registerTypeAdapter(Integer.TYPE, new TypeAdapter<Integer>() {

                // Same rules as the boxed Integer adapter, applied to primitive int fields.
                @Override
                public Integer read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0;
                    }
                    String targetStr = reader.nextString();
                    try {
                        Integer i = Integer.parseInt(targetStr);
                        return i;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "integer NUMBER FORMAT EXCEPTIOn " + reader.getPath());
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
            .registerTypeAdapter(Float.class, new TypeAdapter<Float>() {

                // Only NumberFormatException is caught here, which parseFloat throws for text like
                // "abc". A value such as "1e3" reads as 1000.0.
                @Override
                public Float read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return 0f;
                    }
                    String targetStr = reader.nextString();
                    try {
                        Float f = Float.parseFloat(targetStr);
                        return f;
                    } catch (NumberFormatException e) {
                        Log.d("TRASMISSIONE", "Float NUMBER FORMAT EXCEPTIOn " + reader.getPath());
                        return 0f;
                    }
                }

                @Override
                public void write(JsonWriter writer, Float value) throws IOException {
                    // A null Float is written as the double 0.0.
                    if (value == null) {
                        writer.value(0.0);
                        return;
                    }
                    writer.value(value);
                }
            })

            .registerTypeAdapter(String.class, new TypeAdapter<String>() {

                // A JSON null reads as "", so String fields are never null after parsing. A JSON
                // number is accepted too, so 42 reads as "42".
                @Override
                public String read(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        return "";
                    }
                    try {
                        String targetStr = reader.nextString();
                        return targetStr;
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "String NUMBER FORMAT EXCEPTIOn " + reader.getPath() + "Are we beign serious?");
                        return "";
                    }
                }

                @Override
                public void write(JsonWriter writer, String value) throws IOException {
                    // Null strings are sent as "" rather than as JSON null.
                    if (value == null) {
                        writer.value("");
                    } else {
                        writer.value(value);
                    }
                }
            })

            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    /**
     * Requests a token with username and password at rest_server + "oauth/token", so rest_server
     * must end with a slash. On success, both tokens are stored under accessToken and refreshToken
     * in the encrypted preferences, and the method returns true. A refused grant or an IOException
     * returns false and stores nothing.
     */
    public static boolean login(Context context, String username, String password) {
        // AppState.Dispositivo must already be set, otherwise this line throws a NullPointerException.
        Dispositivo dispositivo = AppState.Dispositivo;
        OAuth2Client oauthClient = new OAuth2Client.Builder(username, password,
                dispositivo.oauth2_client_id,
                dispositivo.oauth2_client_secret,
                dispositivo.rest_server + "oauth/token")
                .build();
        try {
            OAuthResponse token = oauthClient.requestAccessToken();
            if (token.isSuccessful()) {
                EncryptedPreferences encryptedPreferences = new EncryptedPreferences(context, context.getString(R.string.preference_gea));
                encryptedPreferences.putString("accessToken", token.getAccessToken());
                encryptedPreferences.putString("refreshToken", token.getRefreshToken());
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Ogni voce di R.array.certificates ha la forma "host|pin"
    public static CertificatePinner buildCertificatePinner(Context context) {
        CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
        String[] certs = context.getResources().getStringArray(R.array.certificates);
        for (String cert : certs) {
            // The limit of 2 keeps any later "|" inside the pin. An entry with no "|" leaves one
            // element, and split[1] then throws ArrayIndexOutOfBoundsException.
            String[] split = cert.split("\\|", 2);
            // The "sha256/" prefix is added here, so each resource entry holds only the host and
            // the base64 hash.
            certBuilder.add(split[0], "sha256/" + split[1]);
        }
        return certBuilder.build();
    }

    /**
     * Uses the base URL from RestServerUrl and always turns auth on.
     */
    public static <T> T createService(Context context, Class<T> restClientFace) {
        return createServiceForUrl(
                context,
                RestServerUrl.getRestServer(),
                restClientFace,
                true);
    }

    /**
     * Builds a new OkHttpClient, executor and Retrofit on every call, so the access token is read
     * from preferences only at that moment. A service built before a refresh keeps sending the old
     * token, and each 401 makes the authenticator refresh and retry with a new one.
     */
    public static <T> T createServiceForUrl(Context context, String baseUrl,
                                            Class<T> restClientFace, boolean withAuth) {
        // In seconds; the same value is used for connect, read and write.
        int timeout = 300;

        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .certificatePinner(buildCertificatePinner(context))
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        // Retrofit runs enqueue callbacks on this single-thread executor, so they run off the
        // Android main thread, one at a time.
        ExecutorService service = Executors.newSingleThreadExecutor();

        // Without auth, no JSON headers, bearer token or refresh authenticator are set up.
        if (withAuth) {
            EncryptedPreferences encryptedPreferences =
                    new EncryptedPreferences(context, context.getString(R.string.preference_gea));

            // Application interceptors run in the order added: the JSON headers first, then the
            // bearer header. OkHttp calls the authenticator when a response is 401.
            client.addInterceptor(new JsonHeadersInterceptor())
                    .addInterceptor(new BearerAuthInterceptor(
                            encryptedPreferences.getString("accessToken", "")))
                    .authenticator(new TokenRefreshAuthenticator(encryptedPreferences));
        }

        T restClient = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client.build())
                .callbackExecutor(service)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(restClientFace);
        return restClient;
    }

    /**
     * Same as createService, but every request and response is logged through
     * createServiceWithLoggingForUrl.
     */
    public static <T> T createServiceWithLogging(Context context, Class<T> restClientFace) {
        return createServiceWithLoggingForUrl(
                context,
                RestServerUrl.getRestServer(),
                restClientFace,
                true);
    }

    public static <T> T createServiceWithLoggingForUrl(Context context, String baseUrl,
                                                       Class<T> restClientFace, boolean withAuth) {
        int timeout = 300;

        // At BODY level, headers and full bodies are logged, tokens in responses included. Because
        // this interceptor is added first, the requests it logs do not yet carry the JSON or
        // Authorization headers added later.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .certificatePinner(buildCertificatePinner(context))
                .addInterceptor(logging)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        ExecutorService service = Executors.newSingleThreadExecutor();

        // Interceptor che inoltra la richiesta senza modificarla
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                return chain.proceed(request);
            }
        });

        if (withAuth) {
            EncryptedPreferences encryptedPreferences =
                    new EncryptedPreferences(context, context.getString(R.string.preference_gea));

            client.addInterceptor(new JsonHeadersInterceptor())
                    .addInterceptor(new BearerAuthInterceptor(
                            encryptedPreferences.getString("accessToken", "")))
                    .authenticator(new TokenRefreshAuthenticator(encryptedPreferences));
        }

        T restClient = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client.build())
                .callbackExecutor(service)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(restClientFace);
        return restClient;
    }

}
