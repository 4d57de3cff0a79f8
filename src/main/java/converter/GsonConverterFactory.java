/*
 * Plugs Gson into Retrofit. create checks the Gson instance and keeps it. Each call to
 * requestBodyConverter or responseBodyConverter asks that Gson for a TypeAdapter matching the
 * declared type, then wraps the adapter and the same Gson in a request or response converter. The
 * annotation arrays and the Retrofit argument play no part in choosing the converter.
 */
package converter;

import retrofit.Converter;
import retrofit.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp.RequestBody;
import okhttp.ResponseBody;

import reflect.TypeToken;

import gson.Gson;
import gson.TypeAdapter;

/**
 * A {@linkplain Converter.Factory converter} which uses GSON to serialize instances of Java objects
 * to and from JSON.
 */
public final class GsonConverterFactory extends Converter.Factory {
    /**
     * A null Gson is rejected here with NullPointerException, when the factory is set up, instead
     * of on the first conversion.
     */
    public static GsonConverterFactory create(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
