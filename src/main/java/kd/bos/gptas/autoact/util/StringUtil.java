package kd.bos.gptas.autoact.util;

public final class StringUtil {

    private StringUtil() {}

    /**
     * True for null and for the empty string; blanks are not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins String.valueOf of each value with sep: join(",", 1, "a") gives "1,a".
     */
    public static String join(String sep, Object... values) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * s repeated n times; n below 1 gives an empty string.
     */
    public static String multiString(String s, int n) {
        return n < 1 ? "" : s.repeat(n);
    }

    /**
     * Drops one pair of surrounding double quotes: "\"key\"" gives "key". Anything else is returned
     * as it is.
     */
    public static String unwrapDoubleQuote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
