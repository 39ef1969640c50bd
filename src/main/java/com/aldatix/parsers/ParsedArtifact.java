package com.aldatix.parsers;

import java.util.Map;

/**
 * One parsed record: its category, its data, the discovered file it came from (null when none),
 * where in that file it was found, and a confidence label.
 */
public record ParsedArtifact(String category, Map<String, Object> data, Long sourceFileId,
                             String locator, String confidence) {
}
