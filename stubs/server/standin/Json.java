// Minimal JSON writer and reader for the stand-in server (org.json is not on the JDK side).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    /** JSON text that is written as it is. */
    record Raw(String text) {
        @Override public String toString() { return text; }
    }

    /** An object from key, value pairs; pairs whose value is null are left out. */
    static Raw obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            if (b.length() > 1) b.append(',');
            b.append(str((String) kv[i])).append(':').append(val(kv[i + 1]));
        }
        return new Raw(b.append('}').toString());
    }

    static Raw arr(Collection<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object o : items) b.append(b.length() > 1 ? "," : "").append(val(o));
        return new Raw(b.append(']').toString());
    }

    static String val(Object v) {
        if (v == null) return "null";
        if (v instanceof Raw || v instanceof Number || v instanceof Boolean) return v.toString();
        return str(v.toString());
    }

    /** Quotes a string; everything outside printable ASCII is escaped, so clients that split bytes stay safe. */
    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Parses JSON text into Map, List, String, Double, Boolean or null. */
    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
        return v;
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skip(s, p);
                String k = (String) value(s, p);
                skip(s, p);
                expect(s, p, ':');
                m.put(k, value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == '}') return m;
                if (s.charAt(p[0] - 1) != ',') throw new IllegalArgumentException("expected , at " + (p[0] - 1));
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == ']') return l;
                if (s.charAt(p[0] - 1) != ',') throw new IllegalArgumentException("expected , at " + (p[0] - 1));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            while ((c = s.charAt(p[0]++)) != '"') {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(p[0]++);
                switch (c) {
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    // An escape that JSON does not define, such as \q, yields the bare character
                    // here, whereas a standard JSON parser rejects it.
                    default -> b.append(c);
                }
            }
            return b.toString();
        }
        for (String w : new String[] {"true", "false", "null"}) {
            if (s.startsWith(w, p[0])) {
                p[0] += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        // Any run of sign, digit, dot and exponent characters goes to Double.valueOf, so forms
        // that JSON forbids, such as +1 or .5, are accepted, and every number comes back as a
        // Double rather than an integer type.
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        if (start == p[0]) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        return Double.valueOf(s.substring(start, p[0]));
    }

    private static void expect(String s, int[] p, char c) {
        if (s.charAt(p[0]++) != c) throw new IllegalArgumentException("expected " + c + " at " + (p[0] - 1));
    }
}
