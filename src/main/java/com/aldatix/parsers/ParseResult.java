package com.aldatix.parsers;

import java.util.List;

/**
 * A parser's output: its records, its warnings and its file counts.
 */
public record ParseResult(List<ParsedArtifact> records, List<String> warnings,
                          int filesAttempted, int filesSucceeded, int filesFailed) {
}
