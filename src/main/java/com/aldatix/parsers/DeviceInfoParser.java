/*
 * Turns device property captures into one record per file. A file is chosen by its lowercased last
 * path segment: build.prop, getprop.txt, or a .json name containing device-info or device_info. It
 * then goes to the matching reader, which returns key-value pairs in file order, capped at
 * MAX_PROPS, with a count and a truncated flag. A reader that throws still yields a LOW-confidence
 * record marked unreadable, plus a warning, so each chosen file gives exactly one record and
 * attempted equals succeeded plus failed. Files matching none of the names are skipped and not
 * counted.
 */
package com.aldatix.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Device identity from build.prop-style lines, optional getprop captures,
 * and JSON device-info exports — key=value as carried, nothing derived.
 */
@Component
public class DeviceInfoParser implements ArtifactParser{

    /** Hard ceiling on emitted properties per file; overflow is flagged,
     *  not silently dropped. */
    private static final int MAX_PROPS = 500;

    /**
     * One default-configured mapper serves every JSON read, so nested objects and arrays arrive as
     * plain Map and List values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String parserId() {
        return "device-info";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads build.prop, getprop captures, and device-info JSON captures: observed system properties only.";
    }

    @Override
    public ParseResult parse(ParseContext context){
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            // Takes the text after the last '/', or the whole path when there is none, so
            // "system/Build.prop" gives "build.prop". Lowercasing also lets "DEVICE_INFO.JSON"
            // pass the JSON test.
            String name = file.relPath().substring(file.relPath().lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            boolean isProp = name.equals("build.prop");
            boolean isGetprop = name.equals("getprop.txt");
            boolean isJson = (name.contains("device-info") || name.contains("device_info"))
                    && name.endsWith(".json");
            if (!isProp && !isGetprop && !isJson) {
                continue;
            }
            attempted++;
            try {
                records.add(isProp ? readProps(file)
                        : isGetprop ? readGetprop(file) : readJson(file));
                succeeded++;
            } catch (Exception e) {
                failed++;
                // A null message falls back to the exception's simple class name. The stored
                // reason is cut to 300 characters, and the warning reuses that cut value.
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "unreadable");
                data.put("reason", reason.length() > 300 ? reason.substring(0, 300) : reason);
                records.add(new ParsedArtifact("device-info", data, file.fileId(), "open", "LOW"));
                warnings.add(file.relPath() + ": unreadable (" + data.get("reason") + ")");
            }
        }

        // Raised only when no file matched by name; unreadable matches still count as attempted.
        if (attempted == 0) {
            warnings.add("No build.prop, getprop, or device-info JSON found in this evidence; "
                    + "logical acquisitions without system captures yield no device facts.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /** getprop output: "[key]: [value]" per carried line. */
    private ParsedArtifact readGetprop(DiscoveredFileInfo file) throws Exception {
        // Bytes that are not valid UTF-8 make readAllLines throw, which parse turns into an
        // unreadable record.
        List<String> lines = Files.readAllLines(file.absPath(), StandardCharsets.UTF_8);
        Map<String, Object> props = new LinkedHashMap<>();
        boolean truncated = false;
        // The key is reluctant and the value greedy, so "[a]: [b]: [c]" gives key "a" and value
        // "b]: [c", while "[x]: []" gives an empty value. One matcher is reset per line rather
        // than compiled again.
        Matcher linePattern = Pattern
                .compile("^\\[(?<key>.+?)\\]: \\[(?<value>.*)\\]$").matcher("");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            linePattern.reset(trimmed);
            if (!linePattern.matches()) {
                continue;
            }
            // The cap is checked before the put, so at most 500 keys are stored, and truncated is
            // set only when a further matching line exists. A repeated key overwrites in place and
            // does not grow the map.
            if (props.size() >= MAX_PROPS) {
                truncated = true;
                break;
            }
            props.put(linePattern.group("key"), linePattern.group("value"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());
        data.put("status", "ok");
        data.put("format", "getprop");
        data.put("properties", props);
        data.put("propertyCount", props.size());
        data.put("truncated", truncated);
        return new ParsedArtifact("device-info", data, file.fileId(), "properties", "HIGH");
    }

    private ParsedArtifact readProps(DiscoveredFileInfo file) throws Exception {
        List<String> lines = Files.readAllLines(file.absPath(), StandardCharsets.UTF_8);
        Map<String, Object> props = new LinkedHashMap<>();
        boolean truncated = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            // Drops lines with no '=' and lines that start with it. The split is at the first '=',
            // so "a = b=c" gives key "a" and value "b=c".
            if (equals <= 0) {
                continue;
            }
            if (props.size() >= MAX_PROPS) {
                truncated = true;
                break;
            }
            props.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());
        data.put("status", "ok");
        data.put("format", "build.prop");
        data.put("properties", props);
        data.put("propertyCount", props.size());
        data.put("truncated", truncated);
        return new ParsedArtifact("device-info", data, file.fileId(), "properties", "HIGH");
    }

    private ParsedArtifact readJson(DiscoveredFileInfo file) throws Exception {
        Map<String, Object> props;
        try (InputStream in = Files.newInputStream(file.absPath())) {
            // The top level must be a JSON object; an array or malformed text throws and becomes
            // an unreadable record.
            props = objectMapper.readValue(in, new TypeReference<Map<String, Object>>() { });
        }
        // propertyCount below keeps the full key count, so unlike the text readers it can exceed
        // 500 while properties holds only the first 500 in the map's iteration order.
        boolean truncated = props.size() > MAX_PROPS;
        Map<String, Object> shown = new LinkedHashMap<>();
        props.entrySet().stream().limit(MAX_PROPS).forEach(e -> shown.put(e.getKey(), e.getValue()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());
        data.put("status", "ok");
        data.put("format", "device-info-json");
        data.put("properties", shown);
        data.put("propertyCount", props.size());
        data.put("truncated", truncated);
        return new ParsedArtifact("device-info", data, file.fileId(), "properties", "HIGH");
    }
}
