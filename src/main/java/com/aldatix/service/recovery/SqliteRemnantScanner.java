/*
 * Inspects a possible SQLite database and its sibling files using bounded plain-stream reads, and
 * reports what it finds as a RemnantFinding. scan sorts the siblings into WAL or journal by
 * file-name suffix, checks the magic text at the start of the main file, and reads the page size
 * from the header. It then sweeps printable-ASCII runs from the main file and its siblings, keeps
 * the first ten as samples, and picks a note from the header and sibling flags. Every method is
 * static and holds no state. The I/O helpers report failure as null, -1 or an empty or partial
 * list rather than throwing.
 */
package com.aldatix.service.recovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQLite remnant signals (no deleted rows, no freelist traversal).
 *
 * <p>This pass reports SQLite header validation, WAL/journal sibling presence, and
 * printable-string remnant hits only. String hits must never be labeled
 * "deleted-but-recovered"; they are remnant / active-content candidates for examiner review.
 *
 * <p>Bounded reads only; no SQLite driver is used.
 */
public final class SqliteRemnantScanner {

    public static final String PARSER_NAME = "chunkat-sqlite-remnant-scanner";
    public static final String PARSER_VERSION = "1.0.0";

    // Bounded printable-string extraction budget.
    private static final long MAX_SCAN_BYTES = 32L * 1024 * 1024; // 32 MiB max per file
    /**
     * A run that is shorter than this after trimming is dropped.
     */
    private static final int MIN_STRING_LEN = 4;
    /**
     * This cap applies to each extractStrings call. scan adds a sibling's whole list, so a main
     * file with 499 hits plus a sibling with 500 reports 999 hits.
     */
    private static final int MAX_STRINGS_PER_FILE = 500;

    /**
     * One remnant finding for a SQLite database + siblings.
     *
     * <p>{@code note} states explicitly that no deleted-row recovery is claimed.
     */
    public record RemnantFinding(
            String fileName,
            String sourcePath,
            long fileSize,
            boolean sqliteHeader,
            int pageSize,
            boolean walSiblingPresent,
            boolean journalSiblingPresent,
            int stringHits,
            List<Map<String, String>> samples,
            String note
    ) {}

    private SqliteRemnantScanner() {}

    /** Header validation: bytes 0..15 of a SQLite 3 database. */
    public static boolean hasSqliteHeader(Path file) {
        // readPrefix returns null for a missing, non-regular or unreadable file. A file shorter
        // than 16 bytes gives a shorter array, so both cases fail the check.
        byte[] header = readPrefix(file, 16);
        if (header == null || header.length < 16) return false;
        // Only the first 15 characters are compared, so the value of the sixteenth byte does not
        // matter.
        String magic = new String(header, StandardCharsets.US_ASCII);
        return magic.startsWith("SQLite format 3");
    }

    /**
     * Build a remnant finding for a database plus optional siblings. Bounded I/O only;
     * reports remnant signals without claiming deleted rows.
     */
    public static RemnantFinding scan(DatabaseSiblingResolver.SiblingGroup group, Path workRoot) {
        Path main = group.main();
        List<Path> siblings = group.siblings();
        boolean wal = false;
        boolean journal = false;
        for (Path s : siblings) {
            // Names are lower-cased first, so "-WAL" also matches. A name with neither suffix sets
            // neither flag, but it is still swept for strings.
            String n = s.getFileName().toString().toLowerCase(Locale.ROOT);
            if (n.endsWith("-wal") || n.endsWith(".db-wal")) wal = true;
            if (n.endsWith("-journal") || n.endsWith(".db-journal")) journal = true;
        }

        boolean header = hasSqliteHeader(main);
        // This is -1 when the header check failed or the 100-byte header cannot be read.
        int pageSize = readPageSize(main, header);

        List<String> strings = extractStrings(main);
        // Include siblings in the bounded string sweep so WAL-borne remnants surface.
        for (Path s : siblings) {
            // The cap is checked only before each sibling, not within one sibling's list.
            if (strings.size() >= MAX_STRINGS_PER_FILE) break;
            strings.addAll(extractStrings(s));
        }

        List<Map<String, String>> samples = new ArrayList<>();
        // Samples come from the combined list in order, main file first. "index" is the position
        // in that list.
        for (int i = 0; i < Math.min(10, strings.size()); i++) {
            Map<String, String> sample = new LinkedHashMap<>();
            sample.put("text", truncate(strings.get(i), 160));
            sample.put("index", String.valueOf(i));
            samples.add(Map.copyOf(sample));
        }

        // This is -1 if the size cannot be read, for example when the file has vanished.
        long size = safeSize(main);

        String note;
        // A missing header decides the note even when WAL or journal siblings exist.
        if (!header) {
            note = "No SQLite header; treated as non-database or corrupt. No deleted-row claim.";
        } else if (!wal && !journal) {
            note = "SQLite header valid; no WAL/journal sibling, so checkpointed or clean shutdown is likely. "
                    + "String hits may be live content; do not present as deleted without live-query comparison.";
        } else {
            note = "SQLite header valid; journal/WAL sibling present so uncheckpointed remnants may exist. "
                    + "String hits are remnants for examiner review, not proven deleted rows.";
        }

        // safeRelativize gives a path relative to workRoot with forward slashes, or falls back to
        // the full path.
        String rel = workRoot == null ? main.toString() : safeRelativize(workRoot, main);
        // getFileName is null for a root path, so the whole path is used instead.
        String fileName = main.getFileName() == null ? main.toString() : main.getFileName().toString();

        return new RemnantFinding(
                fileName,
                rel,
                size,
                header,
                pageSize,
                wal,
                journal,
                strings.size(),
                List.copyOf(samples),
                note);
    }

    private static int readPageSize(Path file, boolean header) {
        if (!header) return -1;
        byte[] prefix = readPrefix(file, 100);
        if (prefix == null || prefix.length < 100) return -1;
        // The page size is a big-endian 16-bit value at offsets 16 and 17, so bytes 0x10 0x00 give
        // 4096. The full 100-byte header must still be present.
        int raw = ((prefix[16] & 0xff) << 8) | (prefix[17] & 0xff);
        // SQLite encodes page size 1 as 65536.
        if (raw == 1) return 65536;
        return raw;
    }

    /** Bounded printable-string extraction (runs of >= MIN_STRING_LEN printable bytes). */
    static List<String> extractStrings(Path file) {
        List<String> out = new ArrayList<>();
        if (file == null || !Files.isRegularFile(file)) return out;
        try {
            long size = Files.size(file);
            if (size <= 0) return out;
            // A 40 MiB file is scanned only through its first 32 MiB.
            long budget = Math.min(size, MAX_SCAN_BYTES);
            try (InputStream in = Files.newInputStream(file)) {
                StringBuilder current = new StringBuilder();
                long read = 0;
                byte[] buf = new byte[8192];
                int n;
                while (read < budget && (n = in.read(buf)) != -1) {
                    // This clamps the last buffer so that bytes past the budget are never
                    // examined.
                    long take = Math.min(n, budget - read);
                    for (int i = 0; i < take; i++) {
                        int b = buf[i] & 0xff;
                        // Printable means ASCII 0x20 to 0x7E plus tab, LF and CR. Any other byte
                        // ends the current run.
                        boolean printable = (b >= 0x20 && b <= 0x7e) || b == 0x09 || b == 0x0a || b == 0x0d;
                        if (printable) {
                            current.append((char) b);
                        } else {
                            if (current.length() >= MIN_STRING_LEN) {
                                // Trimming can shorten a run below the minimum, so "\n\n ab"
                                // becomes "ab" and is dropped.
                                String s = current.toString().trim();
                                if (s.length() >= MIN_STRING_LEN && out.size() < MAX_STRINGS_PER_FILE) {
                                    out.add(s);
                                }
                            }
                            current.setLength(0);
                        }
                    }
                    read += take;
                    if (out.size() >= MAX_STRINGS_PER_FILE) break;
                }
                // This flushes a run still open at end of file or at the budget, which no
                // terminating byte closed.
                if (current.length() >= MIN_STRING_LEN && out.size() < MAX_STRINGS_PER_FILE) {
                    String s = current.toString().trim();
                    if (s.length() >= MIN_STRING_LEN) out.add(s);
                }
            }
        } catch (IOException ex) {
            // An error partway through returns the strings already collected, not an empty list.
            return out;
        }
        return out;
    }

    private static byte[] readPrefix(Path file, int len) {
        try {
            if (!Files.isRegularFile(file)) return null;
            try (InputStream in = Files.newInputStream(file)) {
                // readNBytes stops early at end of file, so callers must check the length.
                return in.readNBytes(len);
            }
        } catch (IOException ex) {
            return null;
        }
    }

    private static long safeSize(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1L;
        }
    }

    private static String safeRelativize(Path root, Path file) {
        try {
            return root.toAbsolutePath().normalize()
                    .relativize(file.toAbsolutePath().normalize())
                    .toString().replace('\\', '/');
        } catch (Exception e) {
            // relativize throws when the paths have different roots, such as different drives, so
            // the plain path is used.
            return file.toString();
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // A truncated result is max plus three characters long because of the ellipsis.
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
