package state;

/**
 * The server refused the credentials (HTTP 401) even after the token refresh.
 */
public class UnauthorizedState extends DoneState {
    public UnauthorizedState() {
        // No message: the refused credentials are reason enough.
        super(null);
    }
}
