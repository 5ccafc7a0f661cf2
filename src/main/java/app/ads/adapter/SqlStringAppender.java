/*
 * Appends four strings to the builder in argument order; a null argument appends as "null".
 */
package app.ads.adapter;

public final class SqlStringAppender {
    public static void appendStrings(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }
}
