/*
 * Recognizes SQLite files by name and bundles each main file with its -wal, -journal and -shm
 * siblings in the same folder. Both public methods go through mainName, which strips one sibling
 * suffix. A sibling is therefore classified and grouped by the database name it belongs to.
 */
package com.aldatix.service.recovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Groups SQLite database files with their -wal / -journal / -shm siblings. */
public final class DatabaseSiblingResolver {

    private static final List<String> DB_SUFFIXES = List.of(".db", ".sqlite", ".sqlite3", ".db3");
    private static final List<String> SIBLING_SUFFIXES = List.of("-wal", "-journal", "-shm");

    /** One database (or an orphaned sibling standing alone) and the siblings beside it. */
    public record SiblingGroup(Path main, List<Path> siblings) {}

    private DatabaseSiblingResolver() {
    }

    /** A database file by name, or a sibling of one. */
    public static boolean isDatabaseFile(Path file) {
        // Example: "msgstore.db-wal" becomes "msgstore.db" and matches; "notes.txt-wal" becomes
        // "notes.txt" and does not.
        String name = mainName(file.getFileName().toString().toLowerCase(Locale.ROOT));
        return DB_SUFFIXES.stream().anyMatch(name::endsWith);
    }

    /**
     * Groups by directory and database name; a sibling whose database is absent forms its own
     * group so its remnants are still examined.
     */
    public static List<SiblingGroup> group(List<Path> files) {
        Map<Path, Path> mains = new LinkedHashMap<>();
        Map<Path, List<Path>> siblings = new LinkedHashMap<>();
        // Sorting by full path string makes the groups and sibling lists come out in the same
        // order whatever order the input has.
        List<Path> sorted = files.stream().sorted(Comparator.comparing(Path::toString)).toList();
        for (Path f : sorted) {
            String name = f.getFileName().toString();
            // The key is the folder plus the main name, so same-named databases in different
            // folders never share a group.
            Path key = f.resolveSibling(mainName(name));
            // Any name without a sibling suffix counts as a main file, whether or not it has a
            // database suffix.
            if (mainName(name).equals(name)) {
                mains.put(key, f);
            } else {
                siblings.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
            }
        }
        List<SiblingGroup> out = new ArrayList<>();
        for (Map.Entry<Path, Path> main : mains.entrySet()) {
            // Example: a/x.db, a/x.db-wal and a/y.db-shm give (a/x.db, [a/x.db-wal]) and then
            // (a/y.db-shm, []).
            out.add(new SiblingGroup(main.getValue(), List.copyOf(siblings.getOrDefault(main.getKey(), List.of()))));
        }
        for (Map.Entry<Path, List<Path>> orphan : siblings.entrySet()) {
            if (!mains.containsKey(orphan.getKey())) {
                // Each orphan sibling gets a group of its own, even when several of them share the
                // same absent database.
                orphan.getValue().forEach(s -> out.add(new SiblingGroup(s, List.of())));
            }
        }
        return out;
    }

    private static String mainName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // The suffix test ignores case, but the cut is taken from the original name, so "X.DB-WAL"
        // maps to "X.DB".
        for (String suffix : SIBLING_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }
}
