/*
 * Holds four final fields set once by the constructor: a bus, a throwable, and the event and
 * subscriber tied to it.
 */
package eventbus;

public final class ExceptionEvent {
  public final EventBus bus;
  public final Throwable throwable;
  public final Object causingEvent;
  public final Object causingSubscriber;

  public ExceptionEvent(EventBus bus, Throwable throwable, Object causingEvent, Object causingSubscriber) {
    this.bus = bus;
    this.throwable = throwable;
    this.causingEvent = causingEvent;
    this.causingSubscriber = causingSubscriber;
  }
  
}
