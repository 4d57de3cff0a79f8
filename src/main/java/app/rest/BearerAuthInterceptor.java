/*
 * OkHttp interceptor that adds "Authorization: Bearer <token>" to each request, using the token
 * given at construction, which does not change afterwards.
 */
package app.rest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class BearerAuthInterceptor implements Interceptor {
    private String token;

    protected BearerAuthInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        req = req.newBuilder().addHeader("Authorization", "Bearer " + token).build();
        return chain.proceed(req);
    }
}
