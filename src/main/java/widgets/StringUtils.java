/*
 * Decodes HTML entities in a string: named entities from a fixed table, plus decimal and
 * hexadecimal character references. The table is filled once in the static initializer. A
 * reference that is unknown or cannot be decoded is left exactly as written.
 */
package widgets;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();
    /**
     * The body is either # with an optional x and hex digits, or a name that starts with a letter;
     * "&#1a;" therefore matches but then fails decimal parsing and stays as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    static {
        String[][] names = {{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"},
                {"hellip", "\u2026"}, {"ndash", "\u2013"}, {"mdash", "\u2014"}, {"lsquo", "\u2018"}, {"rsquo", "\u2019"},
                {"ldquo", "\u201c"}, {"rdquo", "\u201d"}, {"euro", "\u20ac"}};
        for (String[] n : names) {
            ENTITIES.put(n[0], n[1]);
        }
        // HTML 3.2's ISO-8859-1 entities, U+00A0 to U+00FF in order
        String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3"
                + " acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring"
                + " AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times"
                + " Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute"
                + " ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc"
                + " uuml yacute thorn yuml").split(" ");
        for (int i = 0; i < latin1.length; i++) {
            // Code points come from position alone: "nbsp" at index 0 gives U+00A0 and "copy" at
            // index 9 gives U+00A9, so adding or removing one name shifts every name after it.
            ENTITIES.put(latin1[i], String.valueOf((char) (0xa0 + i)));
        }
    }

    public static String unescapeHtml3(String input) {
        Matcher m = ENTITY.matcher(input);
        // Matcher.appendReplacement takes a StringBuffer in the older Java API that Android
        // offers.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    // "&#x41;" gives "A"; a code point above U+10FFFF or a number too large for
                    // int throws, and the catch below keeps the text as written.
                    value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    // The lookup is case-sensitive: "&Auml;" and "&auml;" are different entries,
                    // and "&AMP;" is not found, so it stays unchanged.
                    value = ENTITIES.get(name);
                }
            } catch (IllegalArgumentException e) {
                value = null;
            }
            // quoteReplacement is needed because a decoded "$" from "&#36;" or a backslash would
            // otherwise be read as a group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
