package ca.mimic.oauth2library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the token response of ca.mimic:oauth2library: a 2xx reply carrying access_token,
 * and the tokens read from its JSON body.
 */
public class OAuthResponse {
    private final boolean successful;
    private String accessToken;
    private String refreshToken;

    OAuthResponse(int code, String body) {
        JsonObject json = null;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) json = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            // not JSON: treated as a failed grant
        }
        if (json != null) {
            accessToken = string(json, "access_token");
            refreshToken = string(json, "refresh_token");
        }
        successful = code >= 200 && code < 300 && accessToken != null;
    }

    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
