package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the parsers that read one kind of provider dump under {@code _captures/<dir>/}: one
 * record per dump row, with the row's own fields. Read-only.
 */
public abstract class ProviderDumpParserBase implements ArtifactParser {

    /** Cap on rows read from one dump. */
    static final int MAX_DUMP_ROWS = 10000;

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
            if (!"TEXT_LOGS".equals(file.magicType()) || file.relPath() == null
                    || !ProviderDumpReader.isCaptureDumpPath(file.relPath(), captureDir(), dumpNames())) {
                continue;
            }
            attempted++;
            try {
                int produced = readDump(file, records, warnings);
                succeeded++;
                if (produced == 0) {
                    warnings.add(file.relPath() + ": no dump rows found; nothing emitted.");
                }
            } catch (Exception e) {
                failed++;
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                warnings.add(file.relPath() + ": unreadable (" + (msg.length() > 300 ? msg.substring(0, 300) : msg) + ")");
            }
        }
        if (attempted == 0) {
            warnings.add("No " + captureDir() + " provider dumps in this evidence; nothing to read.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    private int readDump(DiscoveredFileInfo file, List<ParsedArtifact> records, List<String> warnings)
            throws Exception {
        String content = Files.readString(file.absPath(), StandardCharsets.UTF_8);
        if (!ProviderDumpReader.isDumpContent(content)) {
            warnings.add(file.relPath() + ": not a provider dump; nothing emitted.");
            return 0;
        }
        ProviderDumpReader.DumpParseResult parsed = ProviderDumpReader.parse(file.relPath(), content);
        warnings.addAll(parsed.warnings());
        int produced = 0;
        for (ProviderDumpReader.DumpRecord r : parsed.records()) {
            if (produced >= MAX_DUMP_ROWS) {
                warnings.add(file.relPath() + ": truncated at " + MAX_DUMP_ROWS + " of "
                        + parsed.records().size() + " dump rows.");
                break;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", file.relPath());
            data.put("status", "ok");
            data.put("format", "provider-dump");
            data.put("fields", new LinkedHashMap<>(r.fields()));
            records.add(new ParsedArtifact(recordCategory(), data, file.fileId(),
                    "dump row " + r.rowNumber(), "MEDIUM"));
            produced++;
        }
        return produced;
    }
}
