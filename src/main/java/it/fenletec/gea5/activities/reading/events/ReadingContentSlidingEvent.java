/*
 * Carries a fragment's unique id and whether its content is now expanded or collapsed.
 */
package it.fenletec.gea5.activities.reading.events;

public class ReadingContentSlidingEvent {
	public String FragmentUniqueId;
	public boolean IsExpanded;
	public ReadingContentSlidingEvent(String uniqueId, boolean isExpanded){
		this.FragmentUniqueId = uniqueId;
		this.IsExpanded = isExpanded;
	}
}
