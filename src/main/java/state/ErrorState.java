/*
 * A task that ended with an error, carrying its message.
 */
package state;

public class ErrorState extends DoneState {
    public ErrorState(String message) {
        super(message);
    }
}
