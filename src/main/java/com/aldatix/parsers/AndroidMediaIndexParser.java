package com.aldatix.parsers;

import org.springframework.stereotype.Component;

/**
 * media-index parser. Ingests the media-store dump
 * (media/file-index.txt) as reported structured records — one per indexed
 * media row, carrying the store's own metadata fields.
 */
@Component
public class AndroidMediaIndexParser extends ProviderDumpParserBase {
    @Override public String parserId() { return "android-media-index"; }
    @Override public String version() { return "1.0.0"; }
    @Override public String description() {
        return "Reads media-store index dumps: indexed media metadata rows as reported.";
    }
    /**
     * The only file matched is media/file-index.txt; its records carry the category "media-index"
     * rather than the directory name.
     */
    @Override String captureDir() { return "media"; }
    @Override String[] dumpNames() { return new String[]{"file-index.txt"}; }
    @Override String recordCategory() { return "media-index"; }
}
