/*
 * Scans the parse context's files for dumps of one provider, picked by the subclass's capture
 * folder and file names. Each dump goes to AndroidSmsMmsParser.readDump, which adds to the shared
 * record and warning lists under the subclass's category. Each candidate counts as attempted and
 * then as succeeded or failed. A failure becomes a warning and does not stop the loop, and the
 * result freezes both lists with List.copyOf.
 */
package com.aldatix.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers that read one kind of provider dump under {@code _captures/<dir>/}: one
 * record per dump row, with the row's own fields. Read-only.
 */
public abstract class ProviderDumpParserBase implements ArtifactParser {

    /** The folder under _captures holding the dump. */
    abstract String captureDir();

    /** The dump file names read in that folder. */
    abstract String[] dumpNames();

    /** The category the records carry. */
    abstract String recordCategory();

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;
        for (DiscoveredFileInfo file : context.files()) {
            // Only files sniffed as TEXT_LOGS that have a relative path qualify; the null test
            // runs before the path check, which calls replace on the path.
            if (!"TEXT_LOGS".equals(file.magicType()) || file.relPath() == null
                    || !ProviderDumpReader.isCaptureDumpPath(file.relPath(), captureDir(), dumpNames())) {
                continue;
            }
            attempted++;
            try {
                // The returned count is read as rows found: zero still counts as a success but
                // adds a warning.
                int produced = AndroidSmsMmsParser.readDump(file, recordCategory(), records, warnings);
                succeeded++;
                if (produced == 0) {
                    warnings.add(file.relPath() + ": no dump rows found; nothing emitted.");
                }
            } catch (Exception e) {
                failed++;
                // A null message falls back to the exception's simple class name, such as
                // NullPointerException; longer messages are cut to their first 300 characters.
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                warnings.add(file.relPath() + ": unreadable (" + (msg.length() > 300 ? msg.substring(0, 300) : msg) + ")");
            }
        }
        // This warning is added only when no file qualified, since every other warning comes from
        // inside the loop.
        if (attempted == 0) {
            warnings.add("No " + captureDir() + " provider dumps in this evidence; nothing to read.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }
}
