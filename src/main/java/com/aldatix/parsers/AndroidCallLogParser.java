package com.aldatix.parsers;

import org.springframework.stereotype.Component;

/**
 * call-logs parser. Ingests the call-log provider dump
 * (call-log/calls.txt) as reported structured records — one per call row,
 * preserving the dump's direction/timestamp/duration fields.
 */
@Component
public class AndroidCallLogParser extends ProviderDumpParserBase {
    @Override public String parserId() { return "android-call-log"; }
    @Override public String version() { return "1.0.0"; }
    @Override public String description() {
        return "Reads call-log provider dumps: call rows with direction, timestamps, and duration as reported.";
    }
    @Override String captureDir() { return "call-log"; }
    @Override String[] dumpNames() { return new String[]{"calls.txt"}; }
    /**
     * The category "call-logs" differs from the directory "call-log"; the directory decides which
     * files match, while the category only labels the records.
     */
    @Override String recordCategory() { return "call-logs"; }
}
