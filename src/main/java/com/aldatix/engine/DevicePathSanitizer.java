/*
 * Turns a device-relative path into a relative path that can be created under a local staging
 * root, and back again. toStagedRelative splits on '/', rejects '..', encodes each segment, then
 * rechecks the joined result with assertStagedSafe; decodeStagedRelative reverses the escapes over
 * the whole string. Because a literal '%' is always written as %25, every '%' in staged output
 * starts an escape, which makes the decode exact.
 */
package com.aldatix.engine;

import java.util.Locale;
import java.util.Set;

/**
 * Neutralizes device-supplied path segments before they touch a local operating system filesystem.
 *
 * <p>A file read from an untrusted Android device may be named {@code CON}, {@code NUL},
 * {@code report.}, or {@code a:b} -- names that Windows reserves (or strips) and that either fail to
 * create or silently change meaning. Such characters are encoded as {@code %XX} escapes: a literal
 * {@code '%'}, characters Windows rejects, control characters, the first character of a reserved
 * device name, and trailing dots and spaces. {@link #decodeStagedRelative(String)} reverses the escapes.
 *
 * <p>Absolute paths and {@code ".."} segments are rejected.
 */
public final class DevicePathSanitizer {

    /**
     * Compared case-insensitively with the part of a segment before its first dot, so "con",
     * "Con.txt" and "lpt1.log.gz" all match.
     */
    private static final Set<String> RESERVED_STEMS = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private DevicePathSanitizer() {}

    /**
     * Sanitizes {@code deviceRelative} to a staged relative path.
     *
     * @param deviceRelative a non-blank device-relative path without a leading '/'
     * @return the staged-safe relative path to join under an output staging root
     * @throws IllegalArgumentException if the path is blank, absolute, escapes its root, or cannot be
     *     staged safely
     */
    public static String toStagedRelative(String deviceRelative) {
        // Blank also covers whitespace-only input; null is rejected here before split is reached.
        if (deviceRelative == null || deviceRelative.isBlank()) {
            throw new IllegalArgumentException("device path is blank");
        }
        // Only a leading '/' is refused; a drive-like "C:x" passes this check but its ':' is
        // escaped to "%3A".
        if (deviceRelative.startsWith("/")) {
            throw new IllegalArgumentException("device path must be relative: " + deviceRelative);
        }
        // The -1 limit keeps empty segments: "a//b/" gives "a", "", "b", "" and is rebuilt with
        // the same slashes, since empty segments pass through encodeSegment unchanged.
        String[] segments = deviceRelative.split("/", -1);
        StringBuilder relative = new StringBuilder(deviceRelative.length() + 16);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            // Only the exact segment ".." is refused; "." is staged as "%2E" by the trailing-dot
            // rule, and "..." as "..%2E".
            if (segment.equals("..")) {
                throw new IllegalArgumentException("device path escapes its root: " + deviceRelative);
            }
            relative.append(encodeSegment(segment));
            if (i < segments.length - 1) {
                relative.append('/');
            }
        }
        String staged = relative.toString();
        // Defense in depth: verify the encoded result before it reaches the staging root.
        assertStagedSafe(staged, deviceRelative);
        return staged;
    }

    /**
     * Decodes a previously staged relative path back to the device-relative path by reversing
     * every {@code %XX} escape.
     */
    public static String decodeStagedRelative(String stagedRelative) {
        // Null is rejected, but an empty string decodes to an empty string.
        if (stagedRelative == null) {
            throw new IllegalArgumentException("staged path is null");
        }
        StringBuilder decoded = new StringBuilder(stagedRelative.length());
        for (int i = 0; i < stagedRelative.length(); ) {
            char c = stagedRelative.charAt(i);
            // Needs two hex digits after the '%': "%3A" becomes ':', while "%4" at the end or a
            // '%' before non-hex text is copied as is; lower-case digits are accepted too,
            // although encodeSegment writes upper case.
            if (c == '%' && i + 2 < stagedRelative.length()
                    && isHex(stagedRelative.charAt(i + 1)) && isHex(stagedRelative.charAt(i + 2))) {
                // Each escape yields a single char from 0 to 255.
                decoded.append((char) Integer.parseInt(stagedRelative.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                decoded.append(c);
                i++;
            }
        }
        return decoded.toString();
    }

    private static String encodeSegment(String segment) {
        StringBuilder out = new StringBuilder(segment.length() + 8);
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // '%' is escaped before anything else so the decoder can treat every '%' as the start
            // of an escape.
            if (c == '%') {
                out.append("%25");
            } else if (isIllegal(c)) {
                // Writes '%' plus two upper-case hex digits, e.g. ':' becomes "%3A" and a tab
                // "%09"; non-ASCII characters are not touched.
                out.append(String.format(Locale.ROOT, "%%%02X", (int) c));
            } else {
                out.append(c);
            }
        }
        String result = out.toString();

        // The stem is cut from the raw segment at the first dot, so "CON.tar.gz" has stem "CON",
        // and upper-casing makes the check ignore case.
        String stem = segment.contains(".") ? segment.substring(0, segment.indexOf('.')) : segment;
        // The reserved names hold only letters and digits, so result still begins with the
        // segment's first character: "CON.txt" becomes "%43ON.txt" and "nul" becomes "%6Eul".
        if (RESERVED_STEMS.contains(stem.toUpperCase(Locale.ROOT))) {
            // Escape the leading character so the segment is no longer a reserved device name.
            result = "%" + String.format(Locale.ROOT, "%02X", (int) result.charAt(0)) + result.substring(1);
        }

        // Windows strips trailing dots and spaces; encode the terminal character instead.
        while (result.endsWith(".") || result.endsWith(" ")) {
            // Runs at most once, because the replacement ends in a hex digit: "report." becomes
            // "report%2E" and "a " becomes "a%20".
            char terminal = result.charAt(result.length() - 1);
            result = result.substring(0, result.length() - 1)
                    + String.format(Locale.ROOT, "%%%02X", (int) terminal);
        }
        return result;
    }

    private static boolean isIllegal(char c) {
        // Characters Windows rejects in names plus every control character below 0x20; '/' is not
        // listed since it separates segments.
        return c == '<' || c == '>' || c == ':' || c == '"' || c == '\\'
                || c == '|' || c == '?' || c == '*' || c < 0x20;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * Rechecks the joined output independently of encodeSegment, so a change there that lets an
     * illegal character or a malformed escape through fails here with IllegalArgumentException.
     */
    private static void assertStagedSafe(String staged, String originalRef) {
        for (int i = 0; i < staged.length(); i++) {
            char c = staged.charAt(i);
            // '/' and '%' never match isIllegal, so this loop fails on any illegal character left
            // anywhere in the joined path.
            if (c != '/' && c != '%' && isIllegal(c)) {
                throw new IllegalArgumentException(
                        "device path cannot be staged safely: " + originalRef);
            }
        }
        // Every '%' must begin a complete two-digit hex escape.
        for (int i = 0; i < staged.length(); i++) {
            // A '%' in the last two positions or followed by a non-hex character fails, e.g. a
            // trailing "%2".
            if (staged.charAt(i) == '%') {
                if (i + 2 >= staged.length() || !isHex(staged.charAt(i + 1)) || !isHex(staged.charAt(i + 2))) {
                    throw new IllegalArgumentException(
                            "device path cannot be staged safely: " + originalRef);
                }
            }
        }
    }
}
