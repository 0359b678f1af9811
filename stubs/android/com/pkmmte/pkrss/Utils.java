// Stand-in for PkRSS (com.pkmmte.pkrss): only the members this app calls.
package com.pkmmte.pkrss;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+[0-9]*);");
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        String[] pairs = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
                "laquo", "\u00ab", "raquo", "\u00bb", "ndash", "\u2013", "mdash", "\u2014", "hellip", "\u2026",
                "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d", "bdquo", "\u201e",
                "copy", "\u00a9", "reg", "\u00ae", "deg", "\u00b0", "euro", "\u20ac", "middot", "\u00b7"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMED.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Replaces HTML entities (named and numeric) with their characters; unknown entities are left as they are.
     */
    public static String unescapeHtml3(String input) {
        Matcher m = ENTITY.matcher(input);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = NAMED.get(name);
            if (name.charAt(0) == '#') {
                try {
                    boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                    int cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                    value = new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    value = null;
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
