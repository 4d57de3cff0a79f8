package app.version;

import com.google.gson.annotations.Expose;

/**
 * Body of logger/versionapp: the action, the app version and the terminal that sends them.
 */
public class VersionLogBody {
    @Expose
    public String action;
    @Expose
    public String version;
    @Expose
    public String terminale;

    /**
     * The values are stored exactly as given; none is checked for null.
     */
    public VersionLogBody(String action, String version, String terminale) {
        this.action = action;
        this.version = version;
        this.terminale = terminale;
    }
}
