package com.aldatix.parsers;

import org.springframework.stereotype.Component;

/**
 * calendar parser. Ingests the calendar provider dump
 * (calendar/events.txt) as reported structured records — event title and the
 * device-reported start/end timestamps.
 */
@Component
public class AndroidCalendarParser extends ProviderDumpParserBase {
    @Override public String parserId() { return "android-calendar"; }
    @Override public String version() { return "1.0.0"; }
    @Override public String description() {
        return "Reads calendar provider dumps: events with titles and time ranges as reported.";
    }
    /**
     * Only the capture directory, dump file name and record category differ between these dump
     * parsers; records here are labelled "calendar".
     */
    @Override String captureDir() { return "calendar"; }
    @Override String[] dumpNames() { return new String[]{"events.txt"}; }
    @Override String recordCategory() { return "calendar"; }
}
