/*
 * Argument checks, here one for positive integers, plus a shared IdentityFunction instance.
 */
package util;

public final class Preconditions {
    static final functions.Mapper<Object, Object> IDENTITY_FUNCTION = new IdentityFunction();

    /**
     * Returns value unchanged when it is above zero; otherwise throws IllegalArgumentException.
     * Example: requirePositive(0, "count") fails with count > 0 required but it was 0.
     */
    public static int requirePositive(int value, String name) {
        if (value > 0) {
            return value;
        }
        // String.valueOf turns a null name into null, so the capacity sum still works, and append
        // writes null into the message.
        StringBuilder stringBuilder = new StringBuilder((String.valueOf(name).length() + 32));
        stringBuilder.append(name);
        stringBuilder.append(" > 0 required but it was ");
        stringBuilder.append(value);
        throw new IllegalArgumentException(stringBuilder.toString());
    }

    static final class IdentityFunction implements functions.Mapper<Object, Object> {
    }
}
