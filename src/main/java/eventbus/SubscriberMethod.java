/*
 * Describes one subscriber method through its reflected Method, ThreadMode and event type.
 * Equality compares a lazily built string of the declaring class, method name and event type,
 * while hashCode uses the Method's own hash.
 */
package eventbus;

import java.lang.reflect.Method;

final class SubscriberMethod {
    final Method method;
    final ThreadMode threadMode;
    final Class<?> eventType;
    /**
     * Used for comparison
     */
    String methodString;

    SubscriberMethod(Method method, ThreadMode threadMode, Class<?> eventType) {
        this.method = method;
        this.threadMode = threadMode;
        this.eventType = eventType;
    }

    /**
     * Synchronized and built at most once, for example com.x.A#onEvent(com.x.Ev with the
     * parenthesis left open.
     */
    private synchronized void buildMethodString() {
        if (methodString == null) {
            StringBuilder builder = new StringBuilder(64);
            builder.append(method.getDeclaringClass().getName());
            builder.append('#').append(method.getName());
            builder.append('(').append(eventType.getName());
            methodString = builder.toString();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SubscriberMethod) {
            buildMethodString();
            SubscriberMethod otherSubscriberMethod = (SubscriberMethod)other;
            otherSubscriberMethod.buildMethodString();
            return methodString.equals(otherSubscriberMethod.methodString);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }
}
