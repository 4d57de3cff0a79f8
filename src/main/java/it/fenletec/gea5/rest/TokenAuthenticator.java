/*
 * Lets OkHttp recover from an authentication challenge by trading the stored refresh token for a
 * new OAuth2 token pair. It saves both tokens and replays the refused request with a Bearer
 * header. Any path that cannot produce a new request returns null, which leaves the challenge
 * response to the caller.
 */
package it.fenletec.gea5.rest;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

class TokenAuthenticator implements Authenticator {
    private OkHttpClient client;
    private SharedPreferencesStorage sharedPreferences;

    public TokenAuthenticator(SharedPreferencesStorage sharedPreferences) {
        this.sharedPreferences = sharedPreferences;

        // A plain client with no authenticator of its own, so a refused token request comes back
        // as a response instead of re-entering this method.
        client = new OkHttpClient();
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) throws IOException {
        // A prior response means the retry with a refreshed token was already refused.
        if (response.priorResponse() != null) return null;
        // A missing or empty refresh token skips the server call entirely.
        String refreshToken = sharedPreferences.get("refreshToken", "");

        if (refreshToken != null && !refreshToken.isEmpty()) {
            FormBody formBody = new FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refreshToken)
                    .add("client_id", AppContext.Dispositivo.oauth2_client_id)
                    .add("client_secret", AppContext.Dispositivo.oauth2_client_secret)
                    .build();

            Request request = new Request.Builder()
                    .url(AppContext.Dispositivo.rest_server + "oauth/token")
                    .post(formBody)
                    .build();

            // Runs synchronously on the thread OkHttp uses for the authenticator, so the original
            // call waits for the refresh to finish.
            Response resp = FirebasePerfOkHttpClient.execute(client.newCall(request));

            if (resp.isSuccessful()) {
                String body = resp.body().string();

                try {
                    JSONObject jObj = new JSONObject(body);
                    String newAccessToken = jObj.getString("access_token");
                    String newRefreshToken = jObj.getString("refresh_token");

                    // Both tokens are replaced, because the reply carries a new refresh token that
                    // the next refresh reads back.
                    sharedPreferences.set("accessToken", newAccessToken);
                    sharedPreferences.set("refreshToken", newRefreshToken);

                    // Reuses the refused request and overrides only its Authorization header.
                    return response.request().newBuilder()
                            .header("Authorization", "Bearer " + newAccessToken)
                            .build();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return null;
    }
}
