/*
 * Pairs a subscriber with one SubscriberMethod and a priority; active starts true and is volatile,
 * so changes to it are seen across threads.
 */
package eventbus;

final class Subscription {
    final Object subscriber;
    final SubscriberMethod subscriberMethod;
    volatile boolean active;
    final int priority;

    Subscription(Object subscriber, SubscriberMethod subscriberMethod, int priority) {
        this.subscriber = subscriber;
        this.subscriberMethod = subscriberMethod;
        this.priority = priority;
        active = true;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Subscription) {
            Subscription otherSubscription = (Subscription)other;
            // The subscriber is compared by identity, the method by its string; priority and
            // active are ignored.
            return subscriber == otherSubscription.subscriber
                    && subscriberMethod.equals(otherSubscription.subscriberMethod);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Relies on methodString, which is only built inside SubscriberMethod.equals.
        return subscriber.hashCode() + subscriberMethod.methodString.hashCode();
    }
}
