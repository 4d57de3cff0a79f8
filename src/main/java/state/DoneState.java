package state;

/**
 * The task has ended (success, error, warning or unauthorised); a chain moves on only after one of
 * these.
 */
public abstract class DoneState extends TaskState {
    private final String message;

    /**
     * message may be null; UnauthorizedState passes none.
     */
    protected DoneState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
