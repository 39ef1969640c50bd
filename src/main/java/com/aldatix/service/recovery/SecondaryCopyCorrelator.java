/*
 * Scans the listed files for copies that may outlive their originals. A first pass indexes
 * ordinary files by lowercase stem. A second pass reports each thumbnail or cache file with its
 * same-stem original, if any. It also buckets the remaining non-empty files by size and reports
 * those byte-identical to an earlier file. All result paths are relative to root with forward
 * slashes.
 */
package com.aldatix.service.recovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Finds surviving copies of files elsewhere in the examined tree: thumbnails, caches, duplicates. */
public final class SecondaryCopyCorrelator {

    /** One surviving copy; linkedName is the root-relative path of the file it copies, or "". */
    public record SecondaryCopy(String fileName, String sourcePath, String kind, String linkedName, String note) {}

    private SecondaryCopyCorrelator() {
    }

    public static List<SecondaryCopy> correlate(List<Path> files, Path root) {
        // When several ordinary files share a stem, the first in list order becomes the linked
        // original.
        Map<String, Path> originalsByStem = new HashMap<>();
        for (Path f : files) {
            if (kindOf(root, f) == null) {
                originalsByStem.putIfAbsent(stem(f), f);
            }
        }
        List<SecondaryCopy> out = new ArrayList<>();
        Map<Long, List<Path>> bySize = new HashMap<>();
        for (Path f : files) {
            String kind = kindOf(root, f);
            if (kind != null) {
                Path linked = originalsByStem.get(stem(f));
                out.add(new SecondaryCopy(f.getFileName().toString(), relativize(root, f), kind,
                        linked == null ? "" : relativize(root, linked),
                        linked == null ? "No same-named original in examined sources; this copy may be all that survives."
                                : "Same name as an original elsewhere in the examined sources."));
                continue;
            }
            long size = f.toFile().length();
            // Empty files are never compared, and File.length also gives 0 for a file that cannot
            // be found.
            if (size <= 0) {
                continue;
            }
            List<Path> sameSize = bySize.computeIfAbsent(size, k -> new ArrayList<>());
            // A file is compared only with earlier files of the same size; the first one kept
            // becomes the twin. Example: identical a.jpg, b.jpg and c.jpg report b and c as
            // duplicates of a.
            Path twin = sameSize.stream().filter(o -> identical(o, f)).findFirst().orElse(null);
            if (twin == null) {
                sameSize.add(f);
            } else {
                out.add(new SecondaryCopy(f.getFileName().toString(), relativize(root, f), "DUPLICATE",
                        relativize(root, twin), "Byte-identical to another file in the examined sources."));
            }
        }
        return out;
    }

    /** THUMBNAIL or CACHE from the root-relative path, null for an ordinary file. */
    private static String kindOf(Path root, Path file) {
        String rel = relativize(root, file).toLowerCase(Locale.ROOT);
        // The test covers the whole relative path, folders included; "thumb" is checked first, so
        // a path containing both words is a THUMBNAIL.
        if (rel.contains("thumb")) {
            return "THUMBNAIL";
        }
        return rel.contains("cache") ? "CACHE" : null;
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Example: "IMG_1.JPG" gives "img_1"; ".nomedia" has its dot at index 0 and keeps the
        // whole name.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean identical(Path a, Path b) {
        try {
            // mismatch returns -1 only when both files have the same bytes; a read failure counts
            // as different.
            return Files.mismatch(a, b) == -1L;
        } catch (IOException e) {
            return false;
        }
    }

    private static String relativize(Path root, Path file) {
        try {
            return root.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize())
                    .toString().replace('\\', '/');
        } catch (Exception e) {
            // relativize throws when the file cannot be expressed relative to root, such as on
            // another drive; the full path is returned then.
            return file.toString();
        }
    }
}
