package com.aldatix.parsers;

/**
 * A per-evidence, read-only artifact parser. Parse phases consume acquired files
 * read-only and emit structured records, tagged via {@link #parserId()} and {@link #version()}.
 */
public interface ArtifactParser {

    /** Stable parser id. */
    String parserId();

    /** Parser version (e.g. "1.0.0"). */
    String version();

    /** Human description. */
    String description();

    /**
     * Analyze the candidate files.
     */
    ParseResult parse(ParseContext context);
}
