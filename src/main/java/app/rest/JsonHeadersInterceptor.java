/*
 * OkHttp interceptor that adds "Accept: application/json" to every request. For any method other
 * than GET it also adds "Content-Type: application/json", then passes the request on.
 */
package app.rest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class JsonHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Request.Builder newRequestBuilder = request.newBuilder();

        // The comparison is case-sensitive, so only a method named exactly "GET" skips the
        // Content-Type header.
        if (request.method().equals("GET")) {
            newRequestBuilder.addHeader("Accept", "application/json");
        } else {
            newRequestBuilder.addHeader("Accept", "application/json").addHeader("Content-Type", "application/json");
        }

        Request newRequest = newRequestBuilder.build();

        Response response = chain.proceed(newRequest);
        return response;
    }

}
