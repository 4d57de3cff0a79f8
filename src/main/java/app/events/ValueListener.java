/*
 * Listener callback that receives a ValueEvent when a value changes.
 */
package app.events;

import java.util.EventListener;

public interface ValueListener extends EventListener {
	public void onValueChanged(ValueEvent event);
}
