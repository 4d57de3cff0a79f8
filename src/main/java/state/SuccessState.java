/*
 * A task that ended successfully, carrying its result message.
 */
package state;

public class SuccessState extends DoneState {
    public SuccessState(String message) {
        super(message);
    }
}
