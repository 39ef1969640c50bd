/*
 * Turns contact data among the discovered files into "contacts" records, drawing on two sources.
 * SQLite databases have their contacts, people or raw_contacts tables read row by row. Text logs
 * at the contacts capture path are read when they parse as provider dumps. parse walks
 * context.files() and sends each database to readContacts and each matching dump to readDump. Both
 * helpers append into the shared records and warnings lists and return how many records they
 * added. A file that yields nothing still counts as succeeded, with a warning; only a thrown
 * exception counts it as failed.
 */
package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.sqlite.SQLiteConfig;

/**
 * Contacts parser. Reads contact-table rows out of SQLite databases
 * (the contacts/people/raw_contacts tables) and emits
 * one "contacts" record per row, source-linked to the database. Also ingests the
 * contacts provider dump (contacts/contacts.txt or contacts/data.txt) as reported structured
 * records — one per row, preserving the dump's own fields. Read-only throughout;
 * never executes anything.
 */
@Component
public class AndroidContactsParser implements ArtifactParser {

    /**
     * Table names from sqlite_master are lowercased with Locale.ROOT before this lookup, so
     * "Contacts" or "RAW_CONTACTS" also match. The table's own spelling is kept for the query and
     * the record.
     */
    private static final Set<String> CONTACT_TABLES = Set.of("contacts", "people", "raw_contacts");
    /**
     * The limit applies per table, not per database. The query fetches one row more than this, so
     * the truncation warning appears only when more rows really exist. For example, a table with
     * exactly 500 rows gives 500 records and no warning, while one with 501 rows gives 500 records
     * plus a warning.
     */
    private static final int MAX_ROWS_PER_TABLE = 500;
    /** Cap on dump rows read from one contacts dump. */
    static final int MAX_DUMP_ROWS = 10000;

    @Override public String parserId() { return "android-contacts"; }
    @Override public String version() { return "1.0.0"; }
    @Override public String description() {
        return "Reads contact-table rows from SQLite databases and provider text dumps: one source-linked record per row.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        // Files that are neither a database nor a contacts dump are skipped without touching any
        // counter, so attempted always equals succeeded plus failed.
        for (DiscoveredFileInfo file : context.files()) {
            if ("DATABASES".equals(file.magicType())) {
                attempted++;
                try {
                    int produced = readContacts(file, records, warnings);
                    succeeded++;
                    if (produced == 0) {
                        warnings.add(file.relPath() + ": no contact tables found; nothing emitted.");
                    }
                } catch (Exception e) {
                    failed++;
                    warnings.add(file.relPath() + ": unreadable (" + shortReason(e) + ")");
                }
            } else if (isContactsDump(file)) {
                attempted++;
                try {
                    int produced = readDump(file, records, warnings);
                    succeeded++;
                    if (produced == 0) {
                        warnings.add(file.relPath() + ": no dump rows found; nothing emitted.");
                    }
                } catch (Exception e) {
                    failed++;
                    warnings.add(file.relPath() + ": unreadable (" + shortReason(e) + ")");
                }
            }
        }

        // When no file qualified, one warning explains why the result is empty and all three
        // counters stay at zero.
        if (attempted == 0) {
            warnings.add("No SQLite databases or contacts dumps in this evidence; nothing to read contacts from.");
        }
        // Copies detach the returned lists from the working lists that the helpers filled.
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /** A text log at the contacts capture dump path. */
    private boolean isContactsDump(DiscoveredFileInfo file) {
        return "TEXT_LOGS".equals(file.magicType()) && file.relPath() != null
                && ProviderDumpReader.isCaptureDumpPath(file.relPath(), "contacts", "contacts.txt", "data.txt");
    }

    /**
     * The content check comes before parsing, so a text log at the dump path that is not in dump
     * form gives one warning and zero records. Dump records are marked "MEDIUM" rather than the
     * "HIGH" used for database rows, and they cite the dump's row number as their location.
     */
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
            // The check runs before each add, so at most MAX_DUMP_ROWS records are emitted. The
            // warning fires only when the dump holds more rows than that, and it reports the full
            // row count.
            if (produced >= MAX_DUMP_ROWS) {
                warnings.add(file.relPath() + ": truncated at " + MAX_DUMP_ROWS + " of "
                        + parsed.records().size() + " dump rows.");
                break;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", file.relPath());
            data.put("status", "ok");
            data.put("format", "provider-dump");
            // The fields are copied into a new LinkedHashMap so this record does not share the
            // reader's map.
            data.put("fields", new LinkedHashMap<>(r.fields()));
            records.add(new ParsedArtifact("contacts", data, file.fileId(),
                    "dump row " + r.rowNumber(), "MEDIUM"));
            produced++;
        }
        return produced;
    }

    /**
     * Falls back to the exception's simple class name when there is no message, and keeps only the
     * first 300 characters of long messages.
     */
    private static String shortReason(Exception e) {
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        return msg.length() > 300 ? msg.substring(0, 300) : msg;
    }

    /**
     * Opens the database read-only, then lists matching tables before querying any of them.
     * Failures while opening or listing propagate to parse, which marks the whole file failed. A
     * failure inside one table's query is only warned about, and the remaining tables are still
     * read.
     */
    private int readContacts(DiscoveredFileInfo file, List<ParsedArtifact> records, List<String> warnings) throws Exception {
        SQLiteConfig sqliteConfig = new SQLiteConfig();
        sqliteConfig.setReadOnly(true);
        sqliteConfig.setSharedCache(true);
        int produced = 0;
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.absPath(), sqliteConfig.toProperties());
             Statement tablesStatement = connection.createStatement();
             Statement rowsStatement = connection.createStatement()) {
            // Defence in depth: forbid writes at the engine level too.
            tablesStatement.execute("PRAGMA query_only = ON");

            List<String> targets = new ArrayList<>();
            try (ResultSet tables = tablesStatement.executeQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (tables.next()) {
                    String name = tables.getString(1);
                    if (name != null && CONTACT_TABLES.contains(name.toLowerCase(Locale.ROOT))) {
                        targets.add(name);
                    }
                }
            }

            for (String table : targets) {
                try (ResultSet rows = rowsStatement.executeQuery(
                        "SELECT rowid, * FROM \"" + table.replace("\"", "\"\"") + "\" LIMIT " + (MAX_ROWS_PER_TABLE + 1))) {
                    ResultSetMetaData meta = rows.getMetaData();
                    int tableProduced = 0;
                    while (rows.next()) {
                        if (tableProduced == MAX_ROWS_PER_TABLE) {
                            warnings.add(file.relPath() + ": table " + table + " truncated at "
                                    + MAX_ROWS_PER_TABLE + " rows.");
                            break;
                        }
                        Map<String, Object> columns = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Object value = rows.getObject(i);
                            // Binary columns (photos, blobs) become a size note, not raw bytes in the index.
                            columns.put(meta.getColumnLabel(i),
                                    value instanceof byte[] b ? "(binary " + b.length + " bytes)" : value);
                        }
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("path", file.relPath());
                        data.put("status", "ok");
                        data.put("table", table);
                        // The rowid is read back from the columns map by its label, so it shares
                        // the value stored in "columns" and feeds the record's location text.
                        data.put("rowid", columns.get("rowid"));
                        data.put("columns", columns);
                        records.add(new ParsedArtifact("contacts", data, file.fileId(),
                                "table:" + table + " rowid " + columns.get("rowid"), "HIGH"));
                        produced++;
                        tableProduced++;
                    }
                } catch (Exception tableError) {
                    // Unlike shortReason, this keeps the whole message without the 300-character
                    // cap.
                    String reason = tableError.getMessage() == null ? tableError.getClass().getSimpleName() : tableError.getMessage();
                    warnings.add(file.relPath() + ": table " + table + " skipped (" + reason + ")");
                }
            }
        }
        return produced;
    }
}
