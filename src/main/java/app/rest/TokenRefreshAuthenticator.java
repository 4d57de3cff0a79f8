package app.rest;

import app.core.AppState;

import ca.mimic.oauth2library.OAuth2Client;
import ca.mimic.oauth2library.OAuthResponse;

import it.fenletec.gea5.db.entities.Dispositivo;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.prefs.EncryptedPreferences;

/**
 * OkHttp authenticator for 401 responses. It trades the stored refresh token for a new access
 * token at rest_server + "oauth/token" and stores both new tokens in the shared encrypted
 * preferences. It then retries the request with the new bearer header. Returning null makes OkHttp
 * stop and hand the 401 response to the caller.
 */
class TokenRefreshAuthenticator implements Authenticator {
    private EncryptedPreferences encryptedPreferences;

    public TokenRefreshAuthenticator(EncryptedPreferences encryptedPreferences) {
        this.encryptedPreferences = encryptedPreferences;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {

        // AppState.Dispositivo must be set. The OAuth2 client is built before the checks below,
        // even when no refresh follows.
        Dispositivo dispositivo = AppState.Dispositivo;
        OAuth2Client oauthClient = new OAuth2Client.Builder(
                dispositivo.oauth2_client_id,
                dispositivo.oauth2_client_secret,
                AppState.Dispositivo.rest_server + "oauth/token")
                .build();

        String refreshToken = encryptedPreferences.getString("refreshToken", "");
        if (refreshToken == null) return null;
        // A prior response means the retry with a refreshed token was already refused.
        if (response.priorResponse() != null) return null;

        // The OAuth2 client id and secret from Dispositivo go with the refresh token, and a failed
        // refresh returns null with nothing stored.
        OAuthResponse token = oauthClient.refreshAccessToken(refreshToken);
        if (token.isSuccessful()) {
            String accessToken = token.getAccessToken();
            encryptedPreferences.putString("accessToken", accessToken);
            encryptedPreferences.putString("refreshToken", token.getRefreshToken());

            // header replaces any existing Authorization value instead of adding a second one, as
            // addHeader in BearerAuthInterceptor would.
            return response.request().newBuilder().header("Authorization", "Bearer " + accessToken).build();
        }

        return null;
    }
}
