/*
 * Turns each device-info.txt getprop capture in the evidence into one record holding its header
 * fields, catalog classification, catalog profile list and verbatim properties. parse keeps only
 * the files that isOwnedCapture accepts, reads each as UTF-8 and passes the text to readCapture.
 * readCapture walks the lines in order: the marker line, then header lines up to the separator,
 * then property lines. All files add to one shared warnings list. A file whose first line is not
 * the marker counts as succeeded but emits no record, while a read failure counts as failed.
 */
package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Reads a Chunkat feature-phone {@code device-info.txt} getprop snapshot into a structured
 * record: catalog classification, matched catalog profiles, and every [key]: [value]
 * property verbatim.
 */
@Component
public class FeaturePhoneDeviceInfoParser implements ArtifactParser {

    /**
     * Must equal the first line exactly once it is trimmed.
     */
    static final String CAPTURE_MARKER = "Chunkat feature-phone device-info capture";
    static final String SEPARATOR = "----";

    /** A getprop line of the form [key]: [value]; the value is stored verbatim. */
    private static final Pattern PROPERTY = Pattern.compile("^\\[(?<key>[^]]+)]:\\s*\\[(?<value>.*)]$");
    /**
     * The key cannot contain a colon, so the split happens at the first colon: "catalog_profile:
     * a,b" gives key "catalog_profile" and value "a,b".
     */
    private static final Pattern HEADER_FIELD = Pattern.compile("^(?<key>[^:]+):\\s*(?<value>.*)$");

    @Override
    public String parserId() {
        return "feature-phone-device-info";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads the feature-phone device-info.txt getprop snapshot: catalog classification and device-reported properties, verbatim.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            // Files this parser does not own are not counted in attempted at all.
            if (!isOwnedCapture(file)) {
                continue;
            }
            attempted++;
            try {
                String content = Files.readString(file.absPath(), StandardCharsets.UTF_8);
                Map<String, Object> record = readCapture(file.relPath(), content, warnings);
                if (record == null) {
                    succeeded++; // read fine, but not a Chunkat device-info capture
                    continue;
                }
                records.add(new ParsedArtifact(parserId(), record, file.fileId(),
                        "device-info capture (whole file)", "MEDIUM"));
                succeeded++;
            } catch (Exception e) {
                failed++;
                // Falls back to the exception's class name when there is no message, and keeps at
                // most 300 characters of the reason.
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                warnings.add(file.relPath() + ": unreadable (" + reason + ")");
            }
        }
        // The warning appears only when no file qualified, not when every qualifying file was
        // skipped or failed.
        if (attempted == 0) {
            warnings.add("No feature-phone device-info capture in this evidence; nothing emitted.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    private boolean isOwnedCapture(DiscoveredFileInfo file) {
        if (!"TEXT_LOGS".equals(file.magicType()) || file.relPath() == null) {
            return false;
        }
        // Backslashes are normalised and case is folded, so "Logs\\DEVICE-INFO.TXT" matches.
        // "old-device-info.txt" does not match because the name must be whole or follow a "/".
        String rel = file.relPath().replace('\\', '/').toLowerCase(Locale.ROOT);
        return rel.equals("device-info.txt") || rel.endsWith("/device-info.txt");
    }

    /**
     * Reads one capture: a "Chunkat feature-phone device-info capture" marker line, key: value
     * header lines, a line of exactly four dashes, then [key]: [value] property lines. Returns
     * null (with a warning) when the first line is not the capture marker.
     */
    Map<String, Object> readCapture(String relPath, String content, List<String> warnings) {
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, String> header = new LinkedHashMap<>();
        Map<String, String> properties = new LinkedHashMap<>();
        Set<String> duplicateProps = new LinkedHashSet<>();
        boolean inHeader = true;
        boolean sawSeparator = false;
        int lineNo = 0;

        // The split accepts both LF and CRLF line endings, and String.split drops any trailing
        // empty lines.
        for (String raw : content.split("\r?\n")) {
            lineNo++;
            String line = raw.trim();
            // A blank first line is not skipped here, so it reaches the marker check and fails it.
            if (line.isEmpty() && lineNo > 1) {
                continue; // blank lines after the marker line are skipped
            }
            if (lineNo == 1) {
                if (!CAPTURE_MARKER.equals(line)) {
                    warnings.add(label(relPath) + ": not a Chunkat feature-phone device-info capture; nothing emitted.");
                    return null;
                }
                continue;
            }
            if (inHeader) {
                if (line.equals(SEPARATOR)) {
                    inHeader = false;
                    sawSeparator = true;
                    continue;
                }
                Matcher field = HEADER_FIELD.matcher(line);
                if (field.matches()) {
                    // The first value of a repeated header key is kept, whereas a repeated
                    // property keeps its last value.
                    header.putIfAbsent(field.group("key").trim(), field.group("value").trim());
                } else {
                    warnings.add(label(relPath) + ": header line " + lineNo + " is not a key: value line; skipped.");
                }
                continue;
            }
            Matcher property = PROPERTY.matcher(line);
            if (property.matches()) {
                String key = property.group("key").trim();
                // A key that repeats several times is warned about only once, because
                // duplicateProps remembers it.
                if (properties.containsKey(key) && !duplicateProps.contains(key)) {
                    duplicateProps.add(key);
                    warnings.add(label(relPath) + ": property '" + key
                            + "' is reported more than once; last value kept.");
                }
                // The value is stored untrimmed. The value group is greedy up to the final "]", so
                // "[a]: [x]y]" stores "x]y".
                properties.put(key, property.group("value"));
            } else {
                warnings.add(label(relPath) + ": line " + lineNo
                        + " is not a [key]: [value] property; skipped.");
            }
        }
        // Without a separator, inHeader never turns false, so property lines are parsed as header
        // lines: "[ro.x]: [y]" becomes header key "[ro.x]" with value "[y]".
        if (!sawSeparator) {
            warnings.add(label(relPath) + ": capture has no "
                    + SEPARATOR + " separator between header and properties; parsed as it stands.");
        }
        data.put("format", parserId());
        data.put("path", relPath);
        data.put("header", header);
        // This is null when the header has no catalog_classification line.
        data.put("catalogClassification", header.get("catalog_classification"));
        data.put("catalogProfiles", splitProfiles(header.get("catalog_profile")));
        data.put("properties", properties);
        data.put("propertyCount", properties.size());
        return data;
    }

    /**
     * Splits on commas and drops blank pieces, so " a, ,b " gives ["a", "b"]. Null or blank input
     * gives an empty list.
     */
    private List<String> splitProfiles(String joined) {
        List<String> out = new ArrayList<>();
        if (joined == null || joined.isBlank()) {
            return out;
        }
        for (String id : joined.split(",")) {
            if (!id.isBlank()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    private static String label(String relPath) {
        // Falls back to "<capture>" when relPath is null or blank, so warnings always name a
        // source.
        return (relPath != null && !relPath.isBlank()) ? relPath : "<capture>";
    }
}
