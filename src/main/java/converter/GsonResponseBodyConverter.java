/*
 * Reads exactly one JSON value from a response body with the given adapter, and rejects a body
 * that holds anything after that value.
 */
package converter;

import com.google.gson.JsonIOException;

import retrofit.Converter;

import java.io.IOException;

import okhttp.ResponseBody;

import gson.Gson;
import gson.TypeAdapter;

import stream.JsonReader;
import stream.JsonToken;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            T result = adapter.read(jsonReader);
            // If anything other than the end of the document follows the first value,
            // JsonIOException is raised instead of the extra content being silently ignored.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // The response body is closed on every path, including parse errors and the
            // not-fully-consumed case.
            value.close();
        }
    }
}
