/*
 * Tests the two recovery rules directly, without Spring. DatabaseSiblingResolver decides which
 * files are databases and groups each main file with its -wal/-shm/-journal siblings from the same
 * folder. SqliteRemnantScanner.scan takes one such group and reports header, page size, sibling
 * presence, string hits and sample texts.
 */
package com.aldatix.recovery;

import com.aldatix.service.recovery.DatabaseSiblingResolver;
import com.aldatix.service.recovery.SqliteRemnantScanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/** The rules the recovery analysis rests on: sibling grouping and the SQLite remnant classification. */
class RecoveryRulesTest {

    @TempDir
    Path dir;

    @Test
    void databasesAreGroupedWithTheirSiblingsAndOrphanSiblingsStandAlone() {
        // The paths need not exist: isDatabaseFile and group are decided from the names alone.
        List<Path> files = List.of(dir.resolve("a.db-wal"), dir.resolve("a.db"), dir.resolve("a.db-shm"),
                dir.resolve("b.sqlite"), dir.resolve("c.db-journal"), dir.resolve("sub/a.db-wal"));
        assertThat(files).allMatch(DatabaseSiblingResolver::isDatabaseFile);
        assertThat(DatabaseSiblingResolver.isDatabaseFile(dir.resolve("photo.png"))).isFalse();

        List<DatabaseSiblingResolver.SiblingGroup> groups = DatabaseSiblingResolver.group(files);
        // a.db takes its WAL and SHM. c.db-journal has no main file, so it stands alone.
        // sub/a.db-wal is in a different folder from a.db, so it also stands alone. The group
        // order is pinned exactly as listed.
        assertThat(groups).extracting(g -> g.main().getFileName().toString())
                .containsExactly("a.db", "b.sqlite", "c.db-journal", "a.db-wal");
        // The main file never appears among its own siblings, and sibling order is not fixed.
        assertThat(groups.get(0).siblings()).containsExactlyInAnyOrder(dir.resolve("a.db-wal"), dir.resolve("a.db-shm"));
        assertThat(groups.get(1).siblings()).isEmpty();
    }

    @Test
    void remnantFindingFollowsHeaderAndSiblings() throws Exception {
        Path db = dir.resolve("mmssms.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            c.createStatement().execute("create table sms(body text)");
        }
        Path wal = dir.resolve("mmssms.db-wal");
        Files.writeString(wal, "Meet at the harbour gate");

        // The same database is scanned twice, first with no siblings and then with its WAL. The
        // only difference between the two results comes from the sibling list passed in, not from
        // what is on disk.
        SqliteRemnantScanner.RemnantFinding clean = SqliteRemnantScanner.scan(
                new DatabaseSiblingResolver.SiblingGroup(db, List.of()), dir);
        assertThat(clean.sqliteHeader()).isTrue();
        // 4096 is the page size the SQLite driver wrote into the header of the new file, and the
        // scanner reads it back from there.
        assertThat(clean.pageSize()).isEqualTo(4096);
        assertThat(clean.walSiblingPresent()).isFalse();
        assertThat(clean.note()).contains("no WAL/journal sibling");

        SqliteRemnantScanner.RemnantFinding withWal = SqliteRemnantScanner.scan(
                new DatabaseSiblingResolver.SiblingGroup(db, List.of(wal)), dir);
        assertThat(withWal.walSiblingPresent()).isTrue();
        // The WAL text adds string hits and appears verbatim as a sample. sourcePath is given
        // relative to the folder passed as the second argument.
        assertThat(withWal.stringHits()).isGreaterThan(clean.stringHits());
        assertThat(withWal.samples()).anyMatch(s -> s.get("text").equals("Meet at the harbour gate"));
        assertThat(withWal.sourcePath()).isEqualTo("mmssms.db");

        // A file with a database extension but no SQLite header is still scanned. The page size is
        // -1 and the note starts with "No SQLite header", so the call does not fail.
        Path fake = dir.resolve("notes.db");
        Files.writeString(fake, "plain text, not a database");
        SqliteRemnantScanner.RemnantFinding noHeader = SqliteRemnantScanner.scan(
                new DatabaseSiblingResolver.SiblingGroup(fake, List.of()), dir);
        assertThat(noHeader.sqliteHeader()).isFalse();
        assertThat(noHeader.pageSize()).isEqualTo(-1);
        assertThat(noHeader.note()).startsWith("No SQLite header");
    }
}
