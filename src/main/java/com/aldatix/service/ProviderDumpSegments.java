/*
 * Splits one provider-dump cell into its own value and the key=value columns that were glued onto
 * it. of does the split once and cleans the leading value immediately. Merged columns are stored
 * raw and cleaned only when read through mergedValue, so both accessors treat blank and NULL the
 * same way.
 */
package com.aldatix.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One provider-dump value together with the {@code , key=value} columns that followed it on the
 * row and were merged into it: {@code "1700000000000, allDay=1"} has the value
 * {@code "1700000000000"} and the merged {@code allDay} {@code "1"}.
 */
final class ProviderDumpSegments {

    /** A column boundary: a comma and space followed by a column name and '='. */
    private static final Pattern COLUMN = Pattern.compile(", (?=[A-Za-z_][A-Za-z0-9_]*=)");

    private final String value;
    private final Map<String, String> merged;

    private ProviderDumpSegments(String value, Map<String, String> merged) {
        this.value = value;
        this.merged = merged;
    }

    /** Splits a raw value; null gives a value of null and no merged columns. */
    static ProviderDumpSegments of(String raw) {
        // A LinkedHashMap keeps the merged columns in the order they appeared on the row.
        Map<String, String> merged = new LinkedHashMap<>();
        if (raw == null) {
            return new ProviderDumpSegments(null, merged);
        }
        // The lookahead leaves each column name at the start of its part, so every part after the
        // first holds a name and '='. Example: "1700000000000, allDay=1" splits into
        // "1700000000000" and "allDay=1".
        String[] parts = COLUMN.split(raw, -1);
        // The first merged column of a name wins when a name repeats.
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Only the first '=' separates name from value, so "a=b=c" stores "b=c" under "a".
            merged.putIfAbsent(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        return new ProviderDumpSegments(clean(parts[0]), merged);
    }

    /** The value itself, or null when empty or "NULL". */
    String value() {
        return value;
    }

    /** A merged column's value, or null when absent, empty or "NULL". */
    String mergedValue(String key) {
        return clean(merged.get(key));
    }

    private static String clean(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // The comparison ignores case, so "null" and " NULL " also count as absent.
        return trimmed.isEmpty() || "NULL".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
