/*
 * Turns content query output into numbered rows of ordered key/value fields, and recognises dump
 * files by path and by content. isCaptureDumpPath and isDumpContent are cheap checks that can run
 * before parse. parse gathers each row's text, continuation lines included, and fields() then
 * splits that text at key markers. Stray text before the first row becomes a warning, not an
 * error.
 */
package com.aldatix.parsers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text that {@code content query} prints: {@code Row: N key=value, key=value, ...}
 * per row, or {@code No result found.}. A line that does not start a row continues the value of
 * the row above (values may hold line breaks). Pairs are split at {@code ", key="}; a key already
 * seen in the row is taken as part of the value.
 */
public final class ProviderDumpReader {

    /**
     * Group 1 is the row number and group 2 the optional rest, so "Row: 3" on its own matches with
     * group 2 null.
     */
    private static final Pattern ROW = Pattern.compile("^Row: (\\d+)(?: (.*))?$");
    /**
     * A key is an identifier followed by '=' at the body's start or after ", "; for "a=1, b=2" the
     * two matches are "a=" and ", b=".
     */
    private static final Pattern KEY = Pattern.compile("(?:^|, )([A-Za-z_][A-Za-z0-9_]*)=");
    private static final String NO_RESULT = "No result found.";

    private ProviderDumpReader() {
    }

    public record DumpRecord(int rowNumber, Map<String, String> fields) {
    }

    public record DumpParseResult(List<DumpRecord> records, List<String> warnings) {
    }

    /** True when relPath is {@code _captures/<dir>/<one of names>}, also below a parent folder. */
    public static boolean isCaptureDumpPath(String relPath, String dir, String... names) {
        // Backslashes become slashes, so Windows-style relative paths compare the same.
        String path = relPath.replace('\\', '/');
        for (String name : names) {
            String tail = "_captures/" + dir + "/" + name;
            // Requiring a '/' before the tail stops partial folder names matching: with dir d and
            // name n, "case/_captures/d/n" matches but "case/x_captures/d/n" does not.
            if (path.equals(tail) || path.endsWith("/" + tail)) {
                return true;
            }
        }
        return false;
    }

    /** True when the first non-blank line is a row or the empty-result line. */
    public static boolean isDumpContent(String content) {
        for (String line : content.split("\r?\n")) {
            String text = line.strip();
            if (!text.isEmpty()) {
                // Only the first non-blank line decides; content that is empty or all blank gives
                // false.
                return text.equals(NO_RESULT) || ROW.matcher(text).matches();
            }
        }
        return false;
    }

    public static DumpParseResult parse(String relPath, String content) {
        List<DumpRecord> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // This stays null until the first row header; while it is null, lines belong to no row.
        Integer rowNumber = null;
        StringBuilder body = new StringBuilder();
        String[] lines = content.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher row = ROW.matcher(lines[i]);
            if (row.matches()) {
                // A new header closes the row before it, which is stored with the body gathered so
                // far.
                if (rowNumber != null) {
                    records.add(new DumpRecord(rowNumber, fields(body.toString())));
                }
                rowNumber = Integer.valueOf(row.group(1));
                body.setLength(0);
                body.append(row.group(2) == null ? "" : row.group(2));
            } else if (rowNumber != null) {
                // Continuation lines are joined with '\n', so a multi-line value keeps its breaks,
                // blank lines included.
                body.append('\n').append(lines[i]);
            } else if (!lines[i].isBlank() && !lines[i].strip().equals(NO_RESULT)) {
                warnings.add(relPath + ": line " + (i + 1) + " is outside any row; ignored.");
            }
        }
        // The last row has no header after it, so it is stored here.
        if (rowNumber != null) {
            records.add(new DumpRecord(rowNumber, fields(body.toString())));
        }
        return new DumpParseResult(records, warnings);
    }

    /** Splits one row's text into its key=value pairs, in order. */
    private static Map<String, String> fields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        List<int[]> starts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Matcher m = KEY.matcher(body);
        while (m.find()) {
            // Only the first match of each key name marks a boundary, so a repeated key stays
            // inside the value before it: "a=1, b=2, a=3" gives a="1" and b="2, a=3".
            if (seen.add(m.group(1))) {
                starts.add(new int[]{m.start(), m.end()});
                keys.add(m.group(1));
            }
        }
        for (int k = 0; k < keys.size(); k++) {
            // Each value runs up to where the next kept marker starts, so the ", " separator is
            // left out, and the last value runs to the end of the body; a body with no keys gives
            // an empty map.
            int end = k + 1 < keys.size() ? starts.get(k + 1)[0] : body.length();
            fields.put(keys.get(k), body.substring(starts.get(k)[1], end));
        }
        return fields;
    }
}
