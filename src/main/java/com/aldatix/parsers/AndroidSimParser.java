package com.aldatix.parsers;

import org.springframework.stereotype.Component;

/**
 * sim parser. Ingests the SIM address-book dump (sim/adn.txt) as
 * reported structured records — one per stored SIM contact, preserving the
 * dump's own name/number fields.
 */
@Component
public class AndroidSimParser extends ProviderDumpParserBase {
    @Override public String parserId() { return "android-sim"; }
    @Override public String version() { return "1.0.0"; }
    @Override public String description() {
        return "Reads SIM address-book dumps: stored names and numbers as reported.";
    }
    /**
     * The directory and category share the name "sim"; only the file name adn.txt narrows which
     * capture files are read.
     */
    @Override String captureDir() { return "sim"; }
    @Override String[] dumpNames() { return new String[]{"adn.txt"}; }
    @Override String recordCategory() { return "sim"; }
}
