/*
 * A recursive-descent reader. parseObject builds one parser over the text, and value(), string()
 * and number() then move a single cursor forward through it. Each of them reads one token and
 * leaves the cursor just past it. Objects are LinkedHashMaps, so keys keep the order they first
 * appear in. Every failure is an IOException that carries the cursor offset. The as* helpers read
 * parsed values leniently and fall back to a default.
 */
package ru.alvinex.client.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal dependency-free JSON reader for the edge directory and probe responses. Objects become
 * maps in document order, arrays lists, numbers Long or Double.
 */
public final class MiniJson {
    private final String text;
    /**
     * The index of the next unread character. It only ever moves forward, and error() reports it
     * as the failure offset.
     */
    private int position;

    private MiniJson(String text) {
        this.text = text;
    }

    /** Throws IOException on malformed JSON or a top level that is not an object. */
    public static Map<String, Object> parseObject(String json) throws IOException {
        if (json == null) throw new IOException("json: empty document");
        MiniJson parser = new MiniJson(json);
        parser.skipSpace();
        // The first token is checked before value() runs, so a top-level array or scalar is
        // rejected and the cast below cannot fail.
        if (parser.peek() != '{') throw parser.error("object expected");
        Object value = parser.value();
        parser.skipSpace();
        // Trailing whitespace is already skipped, so only other leftover text fails here, e.g. "{}
        // x".
        if (parser.position != json.length()) throw parser.error("trailing characters");
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) value;
        return object;
    }

    /** A JSON string, else null. */
    public static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /** A JSON number, else the default. */
    public static long asLong(Object value, long def) {
        // A Double is truncated, so 2.9 gives 2. Null, booleans and numeric strings such as "5"
        // all give def.
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    /** A JSON number, else the default. */
    public static double asDouble(Object value, double def) {
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    private Object value() throws IOException {
        skipSpace();
        char c = peek();
        if (c == '{') {
            position++;
            Map<String, Object> object = new LinkedHashMap<>();
            skipSpace();
            if (peek() == '}') { position++; return object; }
            while (true) {
                skipSpace();
                if (peek() != '"') throw error("key expected");
                String key = string();
                skipSpace();
                expect(':');
                // A repeated key overwrites the earlier value but keeps the first key's place in
                // the map. Nested values recurse, so depth is bounded by the thread's stack.
                object.put(key, value());
                skipSpace();
                if (peek() == '}') { position++; return object; }
                // Anything but ',' or '}' after a member fails, e.g. {"a":1 "b":2} fails at the
                // 'b' quote.
                expect(',');
            }
        }
        if (c == '[') {
            position++;
            List<Object> array = new ArrayList<>();
            skipSpace();
            if (peek() == ']') { position++; return array; }
            while (true) {
                array.add(value());
                skipSpace();
                if (peek() == ']') { position++; return array; }
                expect(',');
            }
        }
        if (c == '"') return string();
        // Literals are matched by prefix alone; whatever follows, as in "truex", is rejected
        // afterwards by the caller's expect or the trailing check.
        if (text.startsWith("true", position)) { position += 4; return Boolean.TRUE; }
        if (text.startsWith("false", position)) { position += 5; return Boolean.FALSE; }
        if (text.startsWith("null", position)) { position += 4; return null; }
        // Everything not yet matched goes to number(), which also reports stray characters as
        // "unexpected value".
        return number();
    }

    private String string() throws IOException {
        // Steps over the opening quote, which the caller has already peeked.
        position++;
        StringBuilder out = new StringBuilder();
        while (true) {
            // peek() throws at end of text, so an unterminated string fails as "unexpected end".
            char c = peek();
            position++;
            if (c == '"') return out.toString();
            // Only raw control characters are refused; their escaped forms such as \n are decoded
            // below.
            if (c < 0x20) throw error("control character in string");
            if (c != '\\') { out.append(c); continue; }
            char e = peek();
            position++;
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (position + 4 > text.length()) throw error("bad escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException nfe) {
                        throw error("bad escape");
                    }
                    position += 4;
                    break;
                default: throw error("bad escape");
            }
        }
    }

    private Number number() throws IOException {
        int start = position;
        // Scans greedily over every character that can appear in a number, then validates the
        // whole run, so "1-2" is consumed and rejected as one literal.
        while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
        String literal = text.substring(start, position);
        try {
            // Integral literals stay exact as Long; anything with a fraction or exponent is Double.
            if (literal.matches("-?(0|[1-9][0-9]*)")) return Long.valueOf(literal);
            // Here "1.5e3" gives 1500.0. Forms such as "01", "1." or an empty run match neither
            // pattern and fall through to the error below.
            if (literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                return Double.valueOf(literal);
            }
        } catch (NumberFormatException ignored) {
            // An integral literal too large for a long is read as a double.
            return Double.valueOf(literal);
        }
        throw error("unexpected value");
    }

    private void skipSpace() {
        // Exactly JSON's four whitespace characters; any other space character ends the skip.
        while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    private char peek() throws IOException {
        // All reads pass through here, so running off the end becomes an IOException rather than
        // an index exception.
        if (position >= text.length()) throw error("unexpected end");
        return text.charAt(position);
    }

    private void expect(char c) throws IOException {
        if (peek() != c) throw error("'" + c + "' expected");
        position++;
    }

    private IOException error(String what) {
        return new IOException("json: " + what + " at " + position);
    }
}
