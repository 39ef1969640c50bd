package com.aldatix.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Profiles a {@code .zip} container as a composite artifact — entirely
 * in memory over the central directory, one streaming pass, bounded by entry
 * count, a cumulative uncompressed budget, a per-entry budget, a compression-
 * ratio cap, and a wall-clock budget.
 *
 * <p>Deterministic-inspection rules:</p>
 * <ul>
 *   <li><strong>No extraction, ever.</strong> Entry content is read into memory
 *       only transiently for classification; nothing touches disk. The service
 *       imports nothing that writes a file or runs a process.</li>
 *   <li><strong>Entry bytes are inventoried only when safely readable:</strong>
 *       a known compression method (stored/deflate), a declared size, and a
 *       compression ratio under the cap (the ratio cap is the decompression-
 *       bomb defence — a hostile {@code 42.zip}-style entry is recorded and
 *       skipped before anything is decompressed).</li>
 *   <li><strong>Classification is by content signature first</strong>, the entry
 *       extension second, a mismatch recorded, via {@link FileTypeSniffer}.</li>
 *   <li><strong>Entry names are attacker-controlled.</strong> They are carried
 *       as data, compared only as strings, and flagged when they would escape a
 *       destination ({@code ../}, absolute paths). Nothing is ever unpacked, so
 *       a flagged name is purely a recorded observation.</li>
 *   <li><strong>Name quirks are first-class:</strong> duplicate entry names are
 *       distinguished by occurrence index, zero-byte and directory entries are
 *       counted, and unsupported compression methods are recorded, not fatal.</li>
 * </ul>
 *
 * <p>Status semantics: {@code COMPLETED},
 * {@code PARTIAL} (a budget stopped the walk — everything inspected before the
 * stop stands), {@code FAILED} (not a readable zip, or it became unreadable
 * during the walk), and {@code SECURITY_LIMITED} (the walk completed after
 * rejecting suspicious entries — ratio bombs, oversized entries).</p>
 */
@Service
public class ArchiveProfilerService {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveProfilerService.class);

    /** Cap on detail rows the profile retains (counts stay total). */
    private static final int MAX_SKIPPED_DETAILS = 100;
    /** Hard cap on entries a single pagination request may decode. */
    private static final int MAX_PAGE_SIZE = 1000;

    /**
     * Only these two methods are decoded here. Any other method is recorded as "unsupported" and
     * never opened.
     */
    private static final Set<Integer> READABLE_METHODS = Set.of(
            ZipEntry.STORED, ZipEntry.DEFLATED);

    private final long maxEntries;
    private final long maxTotalUncompressedBytes;
    private final long maxEntryBytes;
    private final double maxCompressionRatio;
    private final long maxMillis;

    /**
     * The defaults work out to 200,000 entries, 100 GiB in total (100 × 1024³), 10 GiB per entry,
     * a 200:1 ratio and 2 minutes (120,000 ms).
     */
    public ArchiveProfilerService(
            @Value("${forensic.archive.max-entries:200000}") long maxEntries,
            @Value("${forensic.archive.max-total-bytes:107374182400}") long maxTotalUncompressedBytes,
            @Value("${forensic.archive.max-entry-bytes:10737418240}") long maxEntryBytes,
            @Value("${forensic.archive.max-compression-ratio:200}") double maxCompressionRatio,
            @Value("${forensic.archive.max-millis:120000}") long maxMillis) {
        this.maxEntries = maxEntries;
        this.maxTotalUncompressedBytes = maxTotalUncompressedBytes;
        this.maxEntryBytes = maxEntryBytes;
        this.maxCompressionRatio = maxCompressionRatio;
        this.maxMillis = maxMillis;
    }

    /**
     * One entry of the archive. {@code sizeBytes} is {@code -1} for directories.
     * {@code occurrence} distinguishes duplicate names (0 = first). {@code status}
     * is {@code ok} for inspected entries, otherwise the reason the entry was
     * recorded but not content-inspected: {@code security-limited}, {@code
     * unsupported}, {@code unsafe-path}, {@code unreadable}.
     */
    public record ArchiveEntry(
            String path,
            String name,
            long sizeBytes,
            long compressedBytes,
            int method,
            long timeMillis,
            boolean directory,
            String category,
            String detection,
            boolean extensionMismatch,
            boolean nestedArchive,
            int occurrence,
            String status,
            String detail) {
    }

    /** The deterministic inventory of one archive. */
    public record ArchiveProfile(
            String status,
            long entryCount,
            long directoryCount,
            long fileCount,
            long totalUncompressedBytes,
            Map<String, Long> categoryCounts,
            long nestedArchiveCount,
            long skippedCount,
            List<ArchiveEntry> skipped,
            List<String> warnings,
            long durationMillis) {
    }

    /**
     * Builds the archive inventory — entry counts, directories, per-category
     * counts, nested archives, and skipped-entry reasons.
     */
    public ArchiveProfile profile(Path archive) {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the time budget.
        long started = System.nanoTime();
        List<String> warnings = new ArrayList<>();
        Map<String, Long> categoryCounts = new TreeMap<>();
        List<ArchiveEntry> skipped = new ArrayList<>();
        // Counts how often each raw name has been seen, so duplicate names get occurrence 0, 1, 2…
        Map<String, Integer> occurrences = new LinkedHashMap<>();

        long directories = 0;
        long files = 0;
        long bytes = 0;
        long nested = 0;
        long skippedCount = 0;
        long entries = 0;
        boolean partial = false;
        boolean securityTripped = false;

        // Read the central-directory ordering first; failing here means the
        // file cannot be opened as a zip at all.
        List<ZipEntry> central;
        // The archive is opened twice. A failure in this first open returns FAILED with all counts
        // at zero; a failure in the walk below keeps the counts gathered so far.
        try (ZipFile zip = open(archive)) {
            central = collect(zip);
        } catch (Exception opening) {
            return new ArchiveProfile("FAILED", 0, 0, 0, 0, Map.of(), 0, 0,
                    List.of(), List.of("Archive cannot be opened as a ZIP file: " + shortMessage(opening)),
                    millisSince(started));
        }

        try (ZipFile zip = open(archive)) {
            for (ZipEntry entry : central) {
                // The counter rises before the cap and time checks. When either trips, entryCount
                // includes one entry that was never inspected; for example, a 200,000 cap reports
                // 200,001.
                entries++;
                if (entries > maxEntries) {
                    partial = true;
                    warnings.add("Entry cap reached (" + maxEntries + "); remaining entries uninspected.");
                    break;
                }
                // The clock is only checked between entries, so a slow read of one entry is not
                // interrupted.
                if (millisSince(started) > maxMillis) {
                    partial = true;
                    warnings.add("Time budget exceeded; remaining entries uninspected.");
                    break;
                }
                ArchiveEntry inventoried = inspect(zip, entry, occurrences);
                if (inventoried == null) {
                    continue;
                }
                if (inventoried.directory()) {
                    directories++;
                    continue;
                }
                files++;
                // Flagged entries with an unknown size carry -1, which must not reduce the running
                // total.
                bytes += Math.max(0, inventoried.sizeBytes());
                // Flagged entries are counted under OTHER_UNKNOWN, so every file appears in some
                // category.
                categoryCounts.merge(inventoried.category(), 1L, Long::sum);
                if (inventoried.nestedArchive()) {
                    nested++;
                }
                // Skipped entries still count as files. skippedCount keeps counting after the
                // detail list stops growing at 100 rows.
                if (!"ok".equals(inventoried.status())) {
                    skippedCount++;
                    // Only "security-limited" sets SECURITY_LIMITED; unsupported, unsafe-path and
                    // unreadable entries do not.
                    if (inventoried.status().startsWith("security-")) {
                        securityTripped = true;
                    }
                    if (skipped.size() < MAX_SKIPPED_DETAILS) {
                        skipped.add(inventoried);
                    }
                }
                // The budget is checked after adding, so the entry that crosses it is already
                // counted. Declared sizes of flagged entries count toward it as well.
                if (bytes > maxTotalUncompressedBytes) {
                    partial = true;
                    warnings.add("Uncompressed-size budget exceeded; remaining entries uninspected.");
                    break;
                }
            }
        } catch (Exception mid) {
            return new ArchiveProfile("FAILED", entries, directories, files, bytes,
                    Map.copyOf(categoryCounts), nested, skippedCount, List.copyOf(skipped),
                    withWarning(warnings, "Archive became unreadable mid-walk: " + shortMessage(mid)),
                    millisSince(started));
        }

        // PARTIAL outranks SECURITY_LIMITED; a budget stop hides any security rejections in the
        // status.
        String status = partial ? "PARTIAL" : securityTripped ? "SECURITY_LIMITED" : "COMPLETED";
        // The warning is given only when every file was skipped in a full walk; directories do not
        // count.
        if (!partial && skippedCount > 0 && files == skippedCount && files > 0) {
            warnings.add("No entry could be classified; see skipped entries for reasons.");
        }
        return new ArchiveProfile(status, entries, directories, files, bytes,
                Map.copyOf(categoryCounts), nested, skippedCount, List.copyOf(skipped),
                List.copyOf(warnings), millisSince(started));
    }

    /**
     * Pages entries for inspection. {@code offset} indexes central-directory
     * order; the hard page-size cap keeps a request bounded even if the caller
     * asks for the world.
     */
    public List<ArchiveEntry> entries(Path archive, int limit, int offset) throws IOException {
        // Limit is clamped to 1..1000 (0 becomes 1, 5000 becomes 1000), and a negative offset
        // becomes 0.
        int safeLimit = Math.min(Math.max(limit, 1), MAX_PAGE_SIZE);
        int safeOffset = Math.max(offset, 0);
        // Occurrence indexes here count only names seen from the offset onward, so a duplicate
        // before the page starts is not counted.
        Map<String, Integer> occurrences = new LinkedHashMap<>();
        List<ArchiveEntry> page = new ArrayList<>();
        try (ZipFile zip = open(archive)) {
            List<ZipEntry> central = collect(zip);
            // An offset past the last entry yields an empty page.
            for (int i = safeOffset; i < central.size() && page.size() < safeLimit; i++) {
                ArchiveEntry inventoried = inspect(zip, central.get(i), occurrences);
                if (inventoried != null) {
                    page.add(inventoried);
                }
            }
        } catch (ZipException invalid) {
            throw new IOException("Archive cannot be opened as a ZIP file: " + shortMessage(invalid), invalid);
        }
        return page;
    }

    private ZipFile open(Path archive) throws IOException {
        // A null or non-regular path fails before ZipFile is built; profile() reports it as
        // FAILED.
        if (archive == null || !Files.isRegularFile(archive)) {
            throw new IOException("Not a readable archive file: " + archive);
        }
        return new ZipFile(archive.toFile());
    }

    private List<ZipEntry> collect(ZipFile zip) {
        List<ZipEntry> central = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            central.add(entries.nextElement());
        }
        return central;
    }

    /**
     * Inventories one entry, classifying content-first (stored/deflate entries
     * within the ratio and size caps); anything else is recorded by its
     * central-directory metadata alone with a skip reason — never guessed,
     * never decompressed.
     */
    private ArchiveEntry inspect(ZipFile zip, ZipEntry entry, Map<String, Integer> occurrences) {
        String rawName = entry.getName();
        // Occurrence is zero-based: the first "a.txt" is 0 and the second is 1.
        int occurrence = occurrences.merge(rawName, 1, Integer::sum) - 1;
        // A trailing "/" also marks a directory.
        boolean directory = entry.isDirectory() || rawName.endsWith("/");
        long size = entry.getSize();
        long compressed = entry.getCompressedSize();

        if (directory) {
            return new ArchiveEntry(rawName, leafName(rawName), -1L,
                    Math.max(compressed, 0), entry.getMethod(), entry.getTime(),
                    true, "DIRECTORY", "NAME", false, false, occurrence, "ok", null);
        }
        // Checks run in order and the first match decides the single status. An oversized entry
        // with a "../" name is therefore reported as security-limited, not unsafe-path.
        if (size < 0) {
            return flagged(rawName, entry, occurrence, "unsupported",
                    "Entry size is unknown; cannot be inspected safely.");
        }
        if (size > maxEntryBytes) {
            return flagged(rawName, entry, occurrence, "security-limited",
                    "Entry exceeds the per-entry size budget (" + maxEntryBytes + " bytes).");
        }
        // The ratio test applies only above 1 MiB with a known compressed size. For example, 300
        // MiB from 1 MiB is 300:1 and is flagged; a 500 KiB entry is never ratio-checked.
        if (compressed > 0 && size > 1024 * 1024 && (double) size / compressed > maxCompressionRatio) {
            return flagged(rawName, entry, occurrence, "security-limited",
                    "Compression ratio exceeds " + maxCompressionRatio + ":1; skipped without decompressing.");
        }
        if (!READABLE_METHODS.contains(entry.getMethod())) {
            return flagged(rawName, entry, occurrence, "unsupported",
                    "Compression method " + entry.getMethod() + " is not decodable by this build.");
        }
        if (isUnsafePath(rawName)) {
            return flagged(rawName, entry, occurrence, "unsafe-path",
                    "Entry path escapes or is absolute; recorded, never extracted.");
        }

        byte[] head;
        try (InputStream in = zip.getInputStream(entry)) {
            // Only the first 280 bytes are decompressed for sniffing, and shorter entries return
            // fewer.
            head = in.readNBytes(FileTypeSniffer.ENTRY_PROBE_BYTES);
        } catch (Exception unreadable) {
            return flagged(rawName, entry, occurrence, "unreadable",
                    "Entry bytes unreadable: " + shortMessage(unreadable));
        }
        FileTypeSniffer.Classification classification = FileTypeSniffer.classifyEntry(rawName, head);
        String category = classification.category().name();
        // A mismatch is only possible when content decided the category and the extension maps to
        // a known one; extension-only detection never mismatches.
        boolean mismatch = classification.method() == FileTypeSniffer.DetectionMethod.CONTENT
                && extensionHint(rawName) != null
                && extensionHint(rawName) != classification.category();
        // Content or an archive-like extension (including .apk) is enough to mark an entry as
        // nested.
        boolean nested = isNestedArchive(rawName, classification.category());
        return new ArchiveEntry(rawName, leafName(rawName), size, Math.max(compressed, 0),
                entry.getMethod(), entry.getTime(), false, category,
                classification.method().name(), mismatch, nested, occurrence, "ok", null);
    }

    private ArchiveEntry flagged(String rawName, ZipEntry entry, int occurrence, String status, String detail) {
        return new ArchiveEntry(rawName, leafName(rawName), entry.getSize(),
                Math.max(entry.getCompressedSize(), 0), entry.getMethod(), entry.getTime(),
                false, FileTypeSniffer.Category.OTHER_UNKNOWN.name(), "UNKNOWN", false, false,
                occurrence, status, detail);
    }

    private boolean isNestedArchive(String rawName, FileTypeSniffer.Category category) {
        if (category == FileTypeSniffer.Category.ARCHIVES) {
            return true;
        }
        String lower = rawName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip") || lower.endsWith(".rar") || lower.endsWith(".7z")
                || lower.endsWith(".tar") || lower.endsWith(".gz") || lower.endsWith(".apk");
    }

    private FileTypeSniffer.Category extensionHint(String rawName) {
        int dot = rawName.lastIndexOf('.');
        // No dot, or a trailing dot, gives no hint. A dot in a directory segment yields an
        // extension containing "/", which falls to the default.
        if (dot < 0 || dot == rawName.length() - 1) {
            return null;
        }
        String ext = rawName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> FileTypeSniffer.Category.IMAGES;
            case "mp4", "mov", "3gp", "mkv", "avi" -> FileTypeSniffer.Category.VIDEOS;
            case "mp3", "wav", "ogg", "m4a", "flac" -> FileTypeSniffer.Category.AUDIO;
            case "pdf" -> FileTypeSniffer.Category.PDF;
            case "db", "sqlite", "sqlite3" -> FileTypeSniffer.Category.DATABASES;
            case "zip", "rar", "7z", "tar", "gz" -> FileTypeSniffer.Category.ARCHIVES;
            case "apk" -> FileTypeSniffer.Category.APPLICATIONS;
            case "txt", "log", "csv", "json", "xml", "html", "md" -> FileTypeSniffer.Category.TEXT_LOGS;
            case "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt" -> FileTypeSniffer.Category.DOCUMENTS;
            default -> null;
        };
    }

    /** Final path segment of an entry name, using either separator. */
    private String leafName(String rawName) {
        // One trailing slash is stripped, so "a/b/" gives "b". A lone "/" is kept and gives an
        // empty leaf.
        String stripped = rawName.endsWith("/") && rawName.length() > 1
                ? rawName.substring(0, rawName.length() - 1) : rawName;
        int cut = Math.max(stripped.lastIndexOf('/'), stripped.lastIndexOf('\\'));
        return cut >= 0 ? stripped.substring(cut + 1) : stripped;
    }

    /**
     * Zip-slip test on the NAME string only (nothing is extracted): absolute
     * paths, drive-letter paths, and any {@code ..} segment would resolve
     * outside a destination if the entry were written — so they are flagged.
     */
    static boolean isUnsafePath(String rawName) {
        // A missing or empty name is treated as unsafe.
        if (rawName == null || rawName.isEmpty()) {
            return true;
        }
        // Backslashes are normalized so that "..\\x" and "\\x" are caught as well.
        String normalized = rawName.replace('\\', '/');
        // Any leading drive letter and colon counts, such as "C:foo" as well as "C:/foo".
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            return true;
        }
        // The -1 limit keeps trailing empty segments. Only a whole ".." segment matches, so
        // "..foo" passes.
        for (String segment : normalized.split("/", -1)) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private List<String> withWarning(List<String> warnings, String warning) {
        List<String> all = new ArrayList<>(warnings);
        all.add(warning);
        return List.copyOf(all);
    }

    private long millisSince(long startedNanos) {
        // Integer division truncates, so 1,999,999 ns reads as 1 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private static String shortMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        // Messages are capped at 300 characters so that warnings stay bounded.
        return message.length() > 300 ? message.substring(0, 300) : message;
    }
}
