/*
 * Appends the int's decimal text and then three strings to the builder, in argument order.
 */
package app.ads.adapter;

public final class SqlValueAppender {
    public static void appendIntAndStrings(StringBuilder sb, int value, String first, String second, String third) {
        sb.append(value);
        sb.append(first);
        sb.append(second);
        sb.append(third);
    }
}
