/*
 * Emits one record per entry of each ZIP-format file. A file qualifies if the evidence typed it as
 * an archive or an application and its name ends in .zip, .apk, .jar or .aar. parse filters the
 * files and tallies outcomes, while listArchive walks the archive's entry list through ZipFile and
 * appends records straight into the shared list. listArchive stops at a fixed cap and adds one
 * truncation record if entries remain. Entry contents are never read.
 */
package com.aldatix.parsers;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.stereotype.Component;

/**
 * Parser: container/archive listings. Lists contents of ZIP, APK, and JAR archives
 * WITHOUT extracting files (read-only). Records archive paths, entry names, sizes, and compression.
 */
@Component
public class ArchiveListingParser implements ArtifactParser {

    /**
     * Caps the entry records per archive; listArchive checks it before taking each entry.
     */
    private static final int MAX_ENTRIES_PER_ARCHIVE = 5000;

    @Override
    public String parserId() {
        return "archive-list";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Lists archive contents (ZIP, APK, JAR): entry paths, sizes, compression, CRC; no extraction.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            if (!"ARCHIVES".equals(file.magicType()) && !"APPLICATIONS".equals(file.magicType())) {
                continue;
            }
            String rel = file.relPath();
            if (rel == null) {
                continue;
            }

            String relLower = rel.toLowerCase(Locale.ROOT);
            if (!relLower.endsWith(".zip") && !relLower.endsWith(".apk") && !relLower.endsWith(".jar") && !relLower.endsWith(".aar")) {
                continue;
            }

            // An archive that opens counts as succeeded even with zero entries; that case gets a
            // warning instead of a record.
            attempted++;
            try {
                int produced = listArchive(file, records);
                succeeded++;
                if (produced == 0) {
                    warnings.add(file.relPath() + ": archive contains no entries.");
                }
            } catch (Exception e) {
                // listArchive appends as it goes, so entries listed before a failure stay in
                // records next to this unreadable record.
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "unreadable");
                data.put("reason", reason);
                records.add(new ParsedArtifact("archive-list", data, file.fileId(), "open", "LOW"));
                warnings.add(file.relPath() + ": unreadable (" + reason + ")");
            }
        }

        if (attempted == 0) {
            warnings.add("No archive files (ZIP/APK/JAR) in this evidence; nothing emitted.");
        }

        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /**
     * Returns the number of entry records added; the truncation record is not counted.
     */
    private int listArchive(DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        Path abs = file.absPath();
        int entryCount = 0;

        try (ZipFile zip = new ZipFile(abs.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements() && entryCount < MAX_ENTRIES_PER_ARCHIVE) {
                ZipEntry entry = entries.nextElement();

                Map<String, Object> data = new LinkedHashMap<>();
                data.put("archivePath", file.relPath());
                data.put("entryPath", entry.getName());
                // Sizes are -1 when ZipEntry does not know them, and lastModified is milliseconds
                // since the epoch, or -1 when unset.
                data.put("size", entry.getSize());
                data.put("compressedSize", entry.getCompressedSize());
                data.put("compressionMethod", entry.getMethod());
                // Formatted as uppercase hex padded to eight digits, e.g. 0x0000ABCD.
                data.put("crc32", String.format("0x%08X", entry.getCrc()));
                data.put("isDirectory", entry.isDirectory());
                data.put("lastModified", entry.getTime());
                data.put("status", "ok");

                records.add(new ParsedArtifact("archive-list", data, file.fileId(),
                        "entry:" + entry.getName(), "HIGH"));
                entryCount++;
            }

            // Only report truncation when entries were actually left unlisted
            if (entryCount >= MAX_ENTRIES_PER_ARCHIVE && entries.hasMoreElements()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("archivePath", file.relPath());
                data.put("status", "truncated");
                data.put("entriesListed", entryCount);
                data.put("detail", "Archive truncated at " + MAX_ENTRIES_PER_ARCHIVE + " entries");
                records.add(new ParsedArtifact("archive-list", data, file.fileId(), "truncated", "MEDIUM"));
            }
        }

        return entryCount;
    }
}
