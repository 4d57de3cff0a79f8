package app.rest;

import app.core.AppState;

import ca.mimic.oauth2library.d_2;
import ca.mimic.oauth2library.f_2;

import it.fenletec.gea5.db.entities.Dispositivo;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.prefs.EncryptedPreferences;

/**
 * Called by OkHttp on a 401. It uses the stored refresh token to get new tokens and retries once
 * with the new access token.
 */
class TokenRefreshAuthenticator implements Authenticator {
    private EncryptedPreferences encryptedPreferences;

    public TokenRefreshAuthenticator(EncryptedPreferences encryptedPreferences) {
        this.encryptedPreferences = encryptedPreferences;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {

        Dispositivo dispositivo = AppState.device;
        // Same token endpoint as login, but with client credentials only, no user.
        d_2 oauthClient = new d_2.a_2(
                dispositivo.oauth2_client_id,
                dispositivo.oauth2_client_secret,
                AppState.device.rest_server + "oauth/token")
                .j();

        // The default is "", so the null check below seldom fires; an empty token goes on to the
        // refresh call.
        String refreshToken = encryptedPreferences.getString("refreshToken", "");
        // Returning null tells OkHttp not to retry, so the 401 reaches the caller.
        if (refreshToken == null) return null;

        f_2 token = oauthClient.k(refreshToken);
        if (token.c()) {
            String accessToken = token.a();
            encryptedPreferences.putString("accessToken", accessToken);
            // The new refresh token is stored too, because the old one may be invalid after it has
            // been used.
            encryptedPreferences.putString("refreshToken", token.b());

            // Replaces the header instead of adding one, so the old bearer value is not sent
            // again.
            return response.request().newBuilder().a("Authorization", "Bearer " + accessToken).build();
        }

        // Refresh refused: the 401 is given back to the caller.
        return null;
    }
}
