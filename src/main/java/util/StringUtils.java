/*
 * Joins strings by plain concatenation; the varargs helpers append their parts in order to one
 * StringBuilder, and a null part or value becomes the text "null".
 */
package util;

/**
 * String concatenation helpers.
 */
public final class StringUtils {

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    public static String join(String... parts) {
        return builder(parts).toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builder(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb;
    }
}
