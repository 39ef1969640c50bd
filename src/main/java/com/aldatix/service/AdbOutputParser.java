package com.aldatix.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing of adb's plain-text output. Every parser here takes the raw text adb produced
 * and returns structured data; none of them execute or evaluate the output, and a null
 * input yields an empty or default result rather than an exception.
 */
public final class AdbOutputParser {

    private AdbOutputParser() {}

    /**
     * Parses `adb devices -l` output into a serial -> properties map. The header line
     * ("List of devices attached") and lines starting with `*` (daemon-startup noise)
     * are skipped.
     */
    public static Map<String, Map<String, String>> parseDevicesList(String adbOutput) {
        Map<String, Map<String, String>> devices = new LinkedHashMap<>();
        if (adbOutput == null) {
            return devices;
        }
        // Splitting on an optional carriage return handles both LF and CRLF output.
        for (String rawLine : adbOutput.split("\\r?\\n")) {
            String line = rawLine.trim();
            // The header test lowercases first, so the header's casing does not matter. Lines
            // starting with `*` are daemon-startup messages, not devices.
            if (line.isEmpty() || line.toLowerCase().startsWith("list of devices") || line.startsWith("*")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            // A line with only a serial and no state token is dropped.
            if (parts.length < 2) {
                continue;
            }
            String serial = parts[0];
            // If a serial appears twice, the later line's properties replace the earlier ones, but
            // the entry keeps its first position in the map.
            devices.put(serial, parseDeviceProperties(parts));
        }
        return devices;
    }

    /**
     * Parses one device line's tokens into a property map. The second token is the
     * state; every later key:value token (model:, device:, product:, transport_id:, …)
     * becomes a property. No fixed key whitelist is applied.
     */
    public static Map<String, String> parseDeviceProperties(String[] parts) {
        Map<String, String> properties = new LinkedHashMap<>();
        if (parts == null || parts.length < 2) {
            return properties;
        }
        properties.put("state", parts[1]);
        for (int i = 2; i < parts.length; i++) {
            String token = parts[i];
            int separator = token.indexOf(':');
            // Tokens without a colon, or starting with one, are ignored. The split is at the first
            // colon, so "usb:1-1" gives key "usb" and value "1-1".
            if (separator > 0) {
                properties.put(token.substring(0, separator), token.substring(separator + 1));
            }
        }
        return properties;
    }

    /**
     * Parses `adb shell getprop <name>` output (a single trimmed line). Returns null when
     * the property is unset or absent (empty output or a literal `null`).
     */
    public static String parseGetProp(String rawOutput) {
        if (rawOutput == null) {
            return null;
        }
        String value = rawOutput.trim();
        // getprop can print a literal "null" for an absent property, so it is treated like empty
        // output.
        if (value.isEmpty() || "null".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Normalizes a raw adb device-state string (`device`, `unauthorized`, `offline`,
     * `unknown`, or anything else adb emits) to a lowercase token; an empty or null
     * input becomes `unknown`.
     */
    public static String parseDeviceState(String rawOutput) {
        if (rawOutput == null) {
            return "unknown";
        }
        String state = rawOutput.trim().toLowerCase();
        return switch (state) {
            case "device" -> "device";
            case "unauthorized" -> "unauthorized";
            case "offline" -> "offline";
            case "unknown" -> "unknown";
            case "" -> "unknown";
            // Any other state, such as "recovery", is returned lowercased rather than mapped to
            // unknown.
            default -> state;
        };
    }

    /**
     * Parses a newline-delimited list of device paths into trimmed, non-empty lines.
     * Nothing is truncated or filtered by content.
     */
    public static List<String> parseFileList(String rawOutput) {
        List<String> files = new ArrayList<>();
        if (rawOutput == null) {
            return files;
        }
        for (String line : rawOutput.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                files.add(trimmed);
            }
        }
        return files;
    }
}
