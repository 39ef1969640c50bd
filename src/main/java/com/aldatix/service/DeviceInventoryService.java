package com.aldatix.service;

import com.aldatix.engine.AdbCommandRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Shell-side inventory of acquisition roots: enumerates files with {@code find}
 * and sizes them with {@code stat} (or {@code du} as a fallback).
 * <p>
 * Everything here is read-only shell work ({@code shellRaw}, no writes to the
 * device). Each phase is bounded by its own timeout and reports partial
 * results instead of throwing.
 */
@Service
public class DeviceInventoryService {

    private static final long ENUMERATION_TIMEOUT_MS = 300_000;
    private static final long DEFAULT_TIMEOUT_MS = 60_000;
    private static final long DU_TIMEOUT_MS = 180_000;

    /** Preview is an estimate: bounded by a wall-clock budget and a per-root file cap. */
    private static final long PREVIEW_BUDGET_MS = 8_000;
    private static final long PREVIEW_ENUMERATION_TIMEOUT_MS = 10_000;
    private static final int PREVIEW_FILE_CAP = 4000;
    private static final int STAT_BATCH = 100;

    /**
     * Name is the greedy last group and size and mtime are digits only, so names containing "|"
     * still parse: "1024|17|/sdcard/a|b" gives size 1024, mtime 17, name "/sdcard/a|b".
     */
    private static final Pattern STAT_LINE = Pattern.compile("^(\\d+)\\|(\\d+)\\|(.*)$");
    private static final Pattern DU_LINE = Pattern.compile("^(\\d+)\\s+(.*)$");
    /**
     * The lazy group ends the path at the first "':", and the rest of the line is the error text.
     */
    private static final Pattern QUOTED_FIND_ERROR = Pattern.compile("^find: '(.*?)':\\s*(.*)$");

    private final AdbCommandRunner adb;

    public DeviceInventoryService(AdbCommandRunner adb) {
        this.adb = adb;
    }

    /** Enumerated file. sizeBytes and lastModifiedEpochSec are -1 when unknown. */
    public record FileEntry(String path, long sizeBytes, long lastModifiedEpochSec) {
    }

    /** Per-root inventory and its shell health. */
    public record RootInventory(String root,
                                String resolvedRoot,
                                List<FileEntry> files,
                                long totalBytes,
                                int sizedFileCount,
                                List<String> deniedPaths,
                                boolean enumerationFailed,
                                String error,
                                String metadataNote) {

        /** True when every enumerated file carries size metadata. */
        public boolean sizesComplete() {
            // An empty root is never complete.
            return !files.isEmpty() && sizedFileCount == files.size();
        }
    }

    /** Aggregate inventory over the whole target set. */
    public record InventoryResult(List<RootInventory> roots,
                                  long fileCount,
                                  long totalBytes,
                                  List<String> gaps,
                                  boolean truncated) {

        public boolean hasEnumerationFailure() {
            return roots.stream().anyMatch(RootInventory::enumerationFailed);
        }
    }

    /** Wall-clock and count budget threaded through enumeration and the metadata phase. */
    private static final class Budget {
        private final long deadlineMs;
        private final int fileCap;
        private boolean truncated;

        Budget(long deadlineMs, int fileCap) {
            this.deadlineMs = deadlineMs;
            this.fileCap = fileCap;
        }

        boolean exhausted() {
            return System.currentTimeMillis() >= deadlineMs;
        }
    }

    /**
     * Full inventory without an overall deadline; stops early when the
     * current thread is interrupted.
     */
    public InventoryResult inventory(String serial, List<String> roots, List<String> excludes) {
        return inventory(serial, roots, excludes, null);
    }

    /** Preview variant: bounded by a wall-clock budget and a per-root file cap. */
    public InventoryResult preview(String serial, List<String> roots, List<String> excludes) {
        return inventory(serial, roots, excludes,
                new Budget(System.currentTimeMillis() + PREVIEW_BUDGET_MS, PREVIEW_FILE_CAP));
    }

    private InventoryResult inventory(String serial, List<String> roots, List<String> excludes, Budget budget) {
        List<String> excludeList = excludes == null ? List.of() : excludes;
        List<RootInventory> results = new ArrayList<>();
        Set<String> allGaps = new LinkedHashSet<>();
        // Shared across all roots, so a file reachable from overlapping roots is counted only
        // under the first root that lists it. Root order decides which root owns it.
        Set<String> seenPaths = new LinkedHashSet<>();
        long fileCount = 0;
        long totalBytes = 0;
        for (String root : roots) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            // The budget is checked only between roots, so a root that has already started still
            // finishes its own enumeration.
            if (budget != null && budget.exhausted()) {
                // Remaining roots are simply not inventoried; the result is flagged as truncated.
                budget.truncated = true;
                break;
            }
            RootInventory result = inventoryRoot(serial, root, excludeList, seenPaths, budget);
            results.add(result);
            allGaps.addAll(result.deniedPaths());
            fileCount += result.files().size();
            totalBytes += result.totalBytes();
        }
        return new InventoryResult(results, fileCount, totalBytes, new ArrayList<>(allGaps),
                budget != null && budget.truncated);
    }

    private RootInventory inventoryRoot(String serial, String root,
                                        List<String> excludes, Set<String> seenPaths, Budget budget) {
        // Files are reported under the configured root string; the resolved
        // path is only used for the enumeration command.
        String resolvedRoot = resolveRoot(serial, root);
        if (resolvedRoot == null || resolvedRoot.isBlank()) {
            resolvedRoot = root;
        }
        // The existence check uses the configured root string. A directory test, so a root that
        // names a plain file is reported as missing. A failed shell call also reads as missing.
        if (!pathExists(serial, root)) {
            return new RootInventory(root, resolvedRoot, List.of(), 0, 0, List.of(), true,
                    "Path does not exist on the device: " + root, null);
        }

        // Preview caps each find at 10 s, but the 8 s budget is checked only between roots and
        // batches, so one preview call can run past the budget.
        long enumerationTimeout = budget == null ? ENUMERATION_TIMEOUT_MS : PREVIEW_ENUMERATION_TIMEOUT_MS;
        AdbCommandRunner.AdbShellResult find = runTolerant(serial,
                "find '" + quote(resolvedRoot) + "' -type f", enumerationTimeout);

        List<String> denied = parseDeniedPaths(find.stderr());
        List<String> files = new ArrayList<>();
        Set<String> deniedSet = new LinkedHashSet<>(denied);
        for (String line : find.stdout().split("\n")) {
            String path = line.trim();
            if (path.isEmpty()) {
                continue;
            }
            String display = path;
            // Maps resolved paths back under the configured root. With root "/sdcard" resolved to
            // "/storage/emulated/0", "/storage/emulated/0/DCIM/a.jpg" becomes
            // "/sdcard/DCIM/a.jpg". Excludes and de-duplication see only this display form.
            if (!resolvedRoot.equals(root) && path.startsWith(resolvedRoot)) {
                display = root + path.substring(resolvedRoot.length());
            }
            if (isExcluded(display, excludes) || !seenPaths.add(display)) {
                continue; // excluded, or already listed under an overlapping configured root
            }
            files.add(display);
        }
        // The cap applies after exclusions and de-duplication and keeps the first entries in find
        // output order. Dropped files appear in neither entries nor counts.
        if (budget != null && files.size() > budget.fileCap) {
            // Per-file metadata for very large roots does not fit the preview budget.
            budget.truncated = true;
            files = new ArrayList<>(files.subList(0, budget.fileCap));
        }

        // Nothing listed and nothing denied counts as a failed enumeration.
        String error = null;
        boolean failed = false;
        // A root whose files were all excluded or already claimed by an earlier root also lands
        // here as failed. A root with any denied path is not failed.
        if (files.isEmpty() && deniedSet.isEmpty()) {
            failed = true;
            error = find.success()
                    ? "No files found under " + root + "."
                    : "Enumeration failed for " + root + ": "
                    + firstLine(find.stderr().isBlank() ? find.stdout() : find.stderr());
        }

        Metadata metadata = attachMetadata(serial, root, files, budget);
        // Only true when a budget was passed, because attachMetadata checks exhaustion only for a
        // non-null budget. This keeps the dereference from failing.
        if (metadata.truncated) {
            budget.truncated = true;
        }
        List<FileEntry> entries = metadata.entries;
        long totalBytes = 0;
        int sized = 0;
        for (FileEntry entry : entries) {
            if (entry.sizeBytes() >= 0) {
                totalBytes += entry.sizeBytes();
                sized++;
            }
        }

        // For example, 100 files with 97 sized gives "unavailable for 3 of 100 files".
        String metadataNote = files.isEmpty() ? null
                : (sized == files.size() ? null
                : "Size metadata unavailable for " + (files.size() - sized) + " of " + files.size()
                + " files; byte totals are a lower bound.");

        return new RootInventory(root, resolvedRoot, entries, totalBytes, sized,
                new ArrayList<>(deniedSet), failed, error, metadataNote);
    }

    /** Canonical path for the root (resolves symlinks); the input on failure. */
    private String resolveRoot(String serial, String root) {
        AdbCommandRunner.AdbShellResult result = runTolerant(serial,
                "readlink -f '" + quote(root) + "'", DEFAULT_TIMEOUT_MS);
        if (result.success()) {
            String out = result.stdout().trim();
            // Empty or multi-line output is not taken as a path, and the configured root is used
            // instead.
            if (!out.isBlank() && !out.contains("\n")) {
                return out;
            }
        }
        return root;
    }

    private boolean pathExists(String serial, String path) {
        AdbCommandRunner.AdbShellResult result = runTolerant(serial,
                "test -d '" + quote(path) + "' && echo EXISTS || echo MISSING", DEFAULT_TIMEOUT_MS);
        return result.stdout().contains("EXISTS");
    }

    /** Files paired with metadata; what was not sized gets {@code -1} (lower-bound totals). */
    private Metadata attachMetadata(String serial, String root, List<String> files, Budget budget) {
        List<FileEntry> entries = new ArrayList<>(files.size());
        if (files.isEmpty()) {
            return new Metadata(entries, false);
        }
        // Probe stat on a small sample; fall back to du when it cannot size every probed file.
        boolean statWorks = probeStat(serial, files.subList(0, Math.min(10, files.size())));
        boolean truncated = false;
        int i = 0;
        while (i < files.size()) {
            if (budget != null && budget.exhausted()) {
                truncated = true;
                // Unsized placeholders keep one entry per file even when time runs out.
                for (int j = i; j < files.size(); j++) {
                    entries.add(new FileEntry(files.get(j), -1, -1));
                }
                break;
            }
            // Batches of 100 keep each shell command line bounded. The last batch is shorter.
            List<String> batch = files.subList(i, Math.min(files.size(), i + STAT_BATCH));
            if (statWorks) {
                entries.addAll(statBatch(serial, batch));
            } else {
                entries.addAll(duBatch(serial, batch));
            }
            i += STAT_BATCH;
        }
        return new Metadata(entries, truncated);
    }

    /** Entries plus whether the size phase ran out of budget. */
    private record Metadata(List<FileEntry> entries, boolean truncated) {}

    private boolean probeStat(String serial, List<String> batch) {
        AdbCommandRunner.AdbShellResult result = runTolerant(serial, statCommand(batch), DEFAULT_TIMEOUT_MS);
        if (!result.success()) {
            return false;
        }
        int parsed = 0;
        for (String line : result.stdout().split("\n")) {
            if (STAT_LINE.matcher(line.trim()).matches()) {
                parsed++;
            }
        }
        // Every sampled file must produce a parsable line.
        return parsed == batch.size();
    }

    private List<FileEntry> statBatch(String serial, List<String> batch) {
        List<FileEntry> entries = new ArrayList<>(batch.size());
        AdbCommandRunner.AdbShellResult result = runTolerant(serial, statCommand(batch), DEFAULT_TIMEOUT_MS);
        Map<String, long[]> byPath = new HashMap<>();
        // Output is parsed whatever the exit status, so a file that vanished or cannot be read
        // leaves only itself at -1.
        for (String line : result.stdout().split("\n")) {
            Matcher matcher = STAT_LINE.matcher(line.trim());
            if (matcher.matches()) {
                try {
                    byPath.put(matcher.group(3),
                            new long[]{Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2))});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Mapping by the echoed name keeps parsing immune to a failing file
        // knocking every subsequent line out of alignment.
        for (String path : batch) {
            long[] meta = byPath.get(path);
            entries.add(meta == null
                    ? new FileEntry(path, -1, -1)
                    : new FileEntry(path, meta[0], meta[1]));
        }
        return entries;
    }

    private List<FileEntry> duBatch(String serial, List<String> batch) {
        List<FileEntry> entries = new ArrayList<>(batch.size());
        AdbCommandRunner.AdbShellResult result = runTolerant(serial,
                "du -sk " + quoteAll(batch), DU_TIMEOUT_MS);
        Map<String, Long> sizes = new HashMap<>();
        // Output is parsed whatever the exit status, so du lines printed before an error still
        // count.
        for (String line : result.stdout().split("\n")) {
            Matcher matcher = DU_LINE.matcher(line.trim());
            if (matcher.matches()) {
                try {
                    // du -sk reports kibibytes: "4 /sdcard/a" becomes 4096 bytes. Modification
                    // time stays -1 on this path.
                    sizes.put(matcher.group(2), Long.parseLong(matcher.group(1)) * 1024L);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (String path : batch) {
            Long size = sizes.get(path);
            entries.add(new FileEntry(path, size == null ? -1 : size, -1));
        }
        return entries;
    }

    /** Prints size, modification time and name per file, separated by {@code |}. */
    private String statCommand(List<String> paths) {
        return "stat -c '%s|%Y|%n' " + quoteAll(paths);
    }

    /** Paths the shell reported as permission-denied. */
    private List<String> parseDeniedPaths(String stderr) {
        List<String> denied = new ArrayList<>();
        if (stderr == null || stderr.isBlank()) {
            return denied;
        }
        for (String line : stderr.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String lower = trimmed.toLowerCase(Locale.ROOT);
            // Only permission errors are gaps. Other stderr lines are ignored.
            if (!lower.contains("permission denied") && !lower.contains("operation not permitted")) {
                continue;
            }
            Matcher quoted = QUOTED_FIND_ERROR.matcher(trimmed);
            if (quoted.matches()) {
                denied.add(quoted.group(1));
                continue;
            }
            if (trimmed.startsWith("find: ")) {
                String rest = trimmed.substring("find: ".length());
                // Cuts at the last ": ", so a path containing ": " stays whole. "find: /data/x:
                // Permission denied" gives "/data/x".
                int cut = rest.lastIndexOf(": ");
                if (cut > 0) {
                    denied.add(rest.substring(0, cut));
                }
            }
        }
        return denied;
    }

    /**
     * A broken or interrupted shell call must not take the whole inventory
     * down with it: failures degrade to an empty, failed result.
     */
    private AdbCommandRunner.AdbShellResult runTolerant(String serial, String command, long timeoutMs) {
        try {
            return adb.shellRaw(serial, command, timeoutMs);
        } catch (IOException e) {
            // Empty stdout means callers parse nothing from a call that threw.
            return new AdbCommandRunner.AdbShellResult("",
                    e.getMessage() == null ? "adb failure" : e.getMessage(), -1);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so the root loop in inventory sees it and stops before
            // the next root.
            Thread.currentThread().interrupt();
            return new AdbCommandRunner.AdbShellResult("", "cancelled", -1);
        }
    }

    /** Excluded when the path is an excluded path or sits beneath it. */
    private boolean isExcluded(String path, List<String> excludes) {
        for (String exclude : excludes) {
            // The "/" suffix stops the exclude "/sdcard/DCIM" from matching "/sdcard/DCIM2".
            if (path.equals(exclude) || path.startsWith(exclude + "/")) {
                return true;
            }
        }
        return false;
    }

    private String firstLine(String text) {
        if (text == null || text.isBlank()) {
            return "unknown error";
        }
        String line = text.trim().split("\\r?\\n")[0];
        // Error text is capped at 300 characters.
        return line.length() > 300 ? line.substring(0, 300) : line;
    }

    private static String quote(String path) {
        // For use inside single quotes: a'b becomes a'\''b, which closes the quote, adds an
        // escaped quote and reopens.
        return path.replace("'", "'\\''");
    }

    private static String quoteAll(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append('\'').append(quote(paths.get(i))).append('\'');
        }
        return sb.toString();
    }
}
