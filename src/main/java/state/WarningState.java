/*
 * A task that ended with a warning, carrying its message.
 */
package state;

public class WarningState extends DoneState {
    public WarningState(String message) {
        super(message);
    }
}
