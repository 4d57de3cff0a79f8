package ca.mimic.oauth2library;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the OAuth2 client library ca.mimic:oauth2library, which no registry here serves.
 * Only the members the app calls: the password grant and the refresh grant, posted as a form to
 * the token URL with the client id and secret.
 */
public class OAuth2Client {
    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String site;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    private OAuth2Client(Builder builder) {
        this.username = builder.username;
        this.password = builder.password;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.site = builder.site;
    }

    /** Password grant with the username and password given to the builder. */
    public OAuthResponse requestAccessToken() throws IOException {
        return post(new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password));
    }

    public OAuthResponse refreshAccessToken(String refreshToken) throws IOException {
        return post(new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken));
    }

    private OAuthResponse post(FormBody.Builder form) throws IOException {
        form.add("client_id", clientId).add("client_secret", clientSecret);
        Request request = new Request.Builder().url(site).post(form.build()).build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            return new OAuthResponse(response.code(), response.body() == null ? "" : response.body().string());
        }
    }

    public static class Builder {
        private String username;
        private String password;
        private final String clientId;
        private final String clientSecret;
        private final String site;

        public Builder(String username, String password, String clientId, String clientSecret, String site) {
            this(clientId, clientSecret, site);
            this.username = username;
            this.password = password;
        }

        public Builder(String clientId, String clientSecret, String site) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.site = site;
        }

        public OAuth2Client build() {
            return new OAuth2Client(this);
        }
    }
}
