/*
 * Turns Android messaging evidence into artifacts. parse walks the context's files, sends SQLite
 * databases through readMessagingDatabase and SMS/MMS provider text dumps through readDump, and
 * counts attempted, succeeded and failed files while collecting warnings. For a database, the
 * table list is read first. Thread recipients are then resolved from threads and
 * canonical_addresses, but only when both tables exist. The sms and pdu tables are read next, and
 * each pdu row picks up its part and addr rows. Each table read is capped, selects only columns
 * that exist, and stamps records with path, status, a direction label and timestamps interpreted
 * by magnitude.
 */
package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.sqlite.SQLiteConfig;

/**
 * Reads Android SMS/MMS content: capture dumps of the {@code sms} and {@code mms}
 * providers and SQLite messaging databases. One artifact per message row; MMS parts
 * and addresses attach as metadata. Recipients resolve from the
 * {@code threads}/{@code canonical_addresses} tables.
 */
@Component
public class AndroidSmsMmsParser implements ArtifactParser {

    /**
     * Row cap for the sms and pdu tables; queries fetch one extra row so that reaching the cap can
     * be told apart from a table of exactly 500 rows.
     */
    private static final int MAX_ROWS_PER_TABLE = 500;
    /**
     * Per-message cap on part rows, detected the same way, by fetching one row past the cap.
     */
    private static final int MAX_PARTS_PER_PDU = 50;
    /**
     * Raw dates at or above this value are read as epoch milliseconds; for example,
     * 1_600_000_000_000 qualifies.
     */
    private static final long MILLIS_FLOOR = 1_000_000_000_000L;
    /**
     * Raw dates from this value up to MILLIS_FLOOR are read as epoch seconds; for example,
     * 1_600_000_000 qualifies. Smaller positive values are reported with unit "unknown".
     */
    private static final long SECONDS_FLOOR = 1_000_000_000L;

    /**
     * Labels for the sms type column; any code not listed becomes "unknown(n)" where the label is
     * built.
     */
    private static final Map<Integer, String> SMS_TYPES = Map.of(
            1, "inbox", 2, "sent", 3, "draft", 4, "outbox", 5, "failed", 6, "queued");
    /**
     * Labels for the pdu msg_box column, looked up with the same "unknown(n)" fallback.
     */
    private static final Map<Integer, String> MMS_BOXES = Map.of(
            1, "inbox", 2, "sent", 3, "draft", 4, "outbox");
    /**
     * Labels for the addr type column, used by readAddresses.
     */
    private static final Map<Integer, String> ADDR_TYPES = Map.of(
            137, "from", 151, "to");

    /**
     * Wanted sms columns in output order; only those the table actually has are selected, always
     * after _id.
     */
    private static final List<String> SMS_COLUMNS = List.of(
            "thread_id", "address", "person", "date", "date_sent", "protocol", "read",
            "status", "type", "subject", "body", "service_center", "locked", "error_code",
            "seen");
    /**
     * Wanted pdu columns, filtered against the live schema the same way as SMS_COLUMNS.
     */
    private static final List<String> PDU_COLUMNS = List.of(
            "thread_id", "date", "date_sent", "msg_box", "read", "m_id", "sub", "body");

    /** Safety bound on rows accepted from one capture dump file. */
    static final int MAX_DUMP_ROWS = 10_000;

    /**
     * Stable identifier of this parser.
     */
    @Override
    public String parserId() {
        return "android-sms-mms";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads Android SMS/MMS databases and provider text dumps: messages with direction "
                + "and timestamps, MMS parts and addresses as metadata.";
    }

    /**
     * A file counts as succeeded even when it yields no records, in which case a warning says so.
     * Exceptions count it as failed with a message cut to 300 characters, and the loop moves on to
     * the next file.
     */
    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;
        for (DiscoveredFileInfo file : context.files()) {
            // Files typed DATABASES always go the SQLite route, so the dump-path check below is
            // never applied to them.
            if ("DATABASES".equals(file.magicType())) {
                attempted++;
                try {
                    int produced = readMessagingDatabase(file, records, warnings);
                    succeeded++;
                    if (produced == 0) {
                        warnings.add(file.relPath() + ": no SMS/MMS tables found; nothing emitted.");
                    }
                } catch (Exception e) {
                    failed++;
                    String reason = e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage();
                    if (reason.length() > 300) {
                        reason = reason.substring(0, 300);
                    }
                    warnings.add(file.relPath() + ": unreadable (" + reason + ")");
                }
            } else {
                // For any other file, null means it is neither an sms nor an mms dump, and it is
                // left out of every count.
                String dumpCategory = messageDumpCategory(file);
                if (dumpCategory != null) {
                    attempted++;
                    try {
                        int produced = readDump(file, dumpCategory, records, warnings);
                        succeeded++;
                        if (produced == 0) {
                            warnings.add(file.relPath() + ": no dump rows found; nothing emitted.");
                        }
                    } catch (Exception e) {
                        failed++;
                        String reason = e.getMessage() == null
                                ? e.getClass().getSimpleName() : e.getMessage();
                        if (reason.length() > 300) {
                            reason = reason.substring(0, 300);
                        }
                        warnings.add(file.relPath() + ": unreadable (" + reason + ")");
                    }
                }
            }
        }
        // Raised only when no file qualified at all, which is different from qualifying files that
        // produced nothing.
        if (attempted == 0) {
            warnings.add("No SQLite databases or SMS/MMS dumps in this evidence; "
                    + "nothing to read messages from.");
        }
        // Copies freeze both lists so the result cannot change through the working lists.
        return new ParseResult(List.copyOf(records), List.copyOf(warnings),
                attempted, succeeded, failed);
    }

    /** Category of an SMS/MMS provider capture dump, or null when the file is none. */
    private String messageDumpCategory(DiscoveredFileInfo file) {
        // Only TEXT_LOGS files with a path can be dumps. The sms path is tested first, so a path
        // that matches both patterns is treated as sms.
        if (!"TEXT_LOGS".equals(file.magicType()) || file.relPath() == null) {
            return null;
        }
        if (ProviderDumpReader.isCaptureDumpPath(file.relPath(), "sms", "sms.txt")) {
            return "sms";
        }
        if (ProviderDumpReader.isCaptureDumpPath(file.relPath(), "mms", "mms.txt")) {
            return "mms";
        }
        return null;
    }

    /** Reads one provider dump into records of the category; the provider dump parsers share it. */
    static int readDump(DiscoveredFileInfo file, String category,
                        List<ParsedArtifact> records, List<String> warnings) throws Exception {
        // The whole file is read as UTF-8 before the content check; read errors propagate and the
        // caller counts the file as failed.
        String content = Files.readString(file.absPath(), StandardCharsets.UTF_8);
        // Text that does not look like a provider dump yields zero records plus its own warning,
        // and the caller then adds its "no dump rows" warning as well.
        if (!ProviderDumpReader.isDumpContent(content)) {
            warnings.add(file.relPath() + ": not a provider dump; nothing emitted.");
            return 0;
        }
        ProviderDumpReader.DumpParseResult parsed = ProviderDumpReader.parse(file.relPath(), content);
        warnings.addAll(parsed.warnings());
        int produced = 0;
        for (ProviderDumpReader.DumpRecord row : parsed.records()) {
            // Stops at MAX_DUMP_ROWS and reports the parsed total. For example, 12000 parsed rows
            // give 10000 records and the message "truncated at 10000 of 12000".
            if (produced >= MAX_DUMP_ROWS) {
                warnings.add(file.relPath() + ": truncated at " + MAX_DUMP_ROWS
                        + " of " + parsed.records().size() + " dump rows.");
                break;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", file.relPath());
            data.put("status", "ok");
            data.put("format", "provider-dump");
            // Field map is copied so the record does not share a map with the parsed dump row.
            data.put("fields", new LinkedHashMap<>(row.fields()));
            // Dump rows get MEDIUM confidence, while database rows are rated HIGH or MEDIUM from
            // their date reading.
            records.add(new ParsedArtifact(category, data, file.fileId(),
                    "dump row " + row.rowNumber(), "MEDIUM"));
            produced++;
        }
        return produced;
    }

    /**
     * Opens the database read-only with shared cache, then lists its tables and reads the sms and
     * pdu tables. Returns the number of records added. Errors opening the connection or listing
     * tables propagate and fail the file, while a failure inside a table read only skips that
     * table.
     */
    private int readMessagingDatabase(DiscoveredFileInfo file,
                                      List<ParsedArtifact> records,
                                      List<String> warnings) throws Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        config.setSharedCache(true);
        int produced = 0;
        try (Connection connection = DriverManager.getConnection(
                        "jdbc:sqlite:" + file.absPath(), config.toProperties());
                Statement enumStatement = connection.createStatement()) {
            // Sets the connection to query-only in addition to the read-only open flag.
            enumStatement.execute("PRAGMA query_only = ON");
            Set<String> tables = new LinkedHashSet<>();
            try (ResultSet names = enumStatement.executeQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (names.next()) {
                    tables.add(names.getString(1));
                }
            }
            // The empty default makes every sms row report recipients_resolved false when the
            // thread tables are absent or unreadable.
            Map<Long, List<String>> recipientsByThread = Map.of();
            if (tables.contains("threads") && tables.contains("canonical_addresses")) {
                try (Statement threadsStatement = connection.createStatement()) {
                    recipientsByThread = readRecipients(threadsStatement);
                } catch (Exception e) {
                    warnings.add(file.relPath()
                            + ": thread recipients unreadable; thread ids kept raw.");
                    recipientsByThread = Map.of();
                }
            }
            // Each table has its own statement and catch, so an error in sms still lets pdu be
            // read.
            if (tables.contains("sms")) {
                try (Statement smsStatement = connection.createStatement()) {
                    produced += readSmsTable(file, smsStatement, recipientsByThread,
                            records, warnings);
                } catch (Exception tableError) {
                    warnings.add(file.relPath() + ": table sms skipped ("
                            + shortReason(tableError) + ")");
                }
            }
            if (tables.contains("pdu")) {
                try (Statement pduStatement = connection.createStatement()) {
                    produced += readPduTable(file, pduStatement, connection,
                            records, warnings);
                } catch (Exception tableError) {
                    warnings.add(file.relPath() + ": table pdu skipped ("
                            + shortReason(tableError) + ")");
                }
            }
        }
        return produced;
    }

    /**
     * Builds a map from thread id to resolved addresses. canonical_addresses is read fully first,
     * then each thread's space-separated recipient_ids are looked up in it. For example, "3 7"
     * with only id 3 known yields one address.
     */
    private Map<Long, List<String>> readRecipients(Statement statement) throws Exception {
        Map<Long, String> addresses = new LinkedHashMap<>();
        // Both queries share one statement; the first result set is closed by its try block before
        // the second query runs.
        try (ResultSet rows = statement.executeQuery(
                "SELECT _id, address FROM canonical_addresses")) {
            while (rows.next()) {
                addresses.put(rows.getLong(1), rows.getString(2));
            }
        }
        Map<Long, List<String>> recipients = new LinkedHashMap<>();
        try (ResultSet rows = statement.executeQuery(
                "SELECT _id, recipient_ids FROM threads")) {
            while (rows.next()) {
                long threadId = rows.getLong(1);
                String ids = rows.getString(2);
                List<String> resolved = new ArrayList<>();
                // A null recipient_ids still produces an entry with an empty list, so such threads
                // count as resolved with no recipients.
                if (ids != null) {
                    // An empty string splits to a single empty token, which fails Long.valueOf and
                    // is skipped below, leaving an empty list.
                    for (String id : ids.trim().split("\\s+")) {
                        try {
                            String address = addresses.get(Long.valueOf(id));
                            if (address != null) {
                                resolved.add(address);
                            }
                        } catch (NumberFormatException ignored) {
                            // non-numeric recipient id is skipped
                        }
                    }
                }
                // Stored lists are immutable copies.
                recipients.put(threadId, List.copyOf(resolved));
            }
        }
        return recipients;
    }

    /**
     * Emits one "sms" record per row, up to MAX_ROWS_PER_TABLE. Each record holds the raw columns
     * plus a type label, a direction, interpreted dates and thread recipients when known.
     */
    private int readSmsTable(DiscoveredFileInfo file, Statement statement,
                             Map<Long, List<String>> recipientsByThread,
                             List<ParsedArtifact> records,
                             List<String> warnings) throws Exception {
        Set<String> available = tableColumns(statement, "sms");
        // _id is required because it becomes the record locator; without it the table yields
        // nothing.
        if (!available.contains("_id")) {
            warnings.add(file.relPath() + ": table sms has no _id; rows skipped.");
            return 0;
        }
        List<String> present = new ArrayList<>();
        for (String column : SMS_COLUMNS) {
            if (available.contains(column)) {
                present.add(column);
            }
        }
        List<String> select = new ArrayList<>(List.of("_id"));
        select.addAll(present);
        // Identifiers are double-quoted with embedded quotes doubled, matching SQLite identifier
        // quoting.
        String sql = "SELECT " + String.join(", ", quoted(select))
                + " FROM \"sms\" LIMIT " + (MAX_ROWS_PER_TABLE + 1);
        int produced = 0;
        try (ResultSet rows = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rows.getMetaData();
            while (rows.next() && produced <= MAX_ROWS_PER_TABLE) {
                // The extra fetched row signals truncation. With 501 or more rows, 500 records are
                // kept and the method returns after warning.
                if (produced == MAX_ROWS_PER_TABLE) {
                    warnings.add(file.relPath() + ": table sms truncated at "
                            + MAX_ROWS_PER_TABLE + " rows.");
                    return produced;
                }
                Map<String, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rows.getObject(i);
                    // Blob values are replaced with a byte-count note, so no raw bytes enter the
                    // record.
                    columns.put(meta.getColumnLabel(i),
                            value instanceof byte[] blob ? "(binary " + blob.length + " bytes)" : value);
                }
                long rowid = ((Number) columns.get("_id")).longValue();
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "ok");
                data.put("table", "sms");
                // Raw columns are added after path, status and table, so a column named like one
                // of those keys would overwrite it.
                data.putAll(columns);
                Integer type = number(columns.get("type"));
                data.put("type_label", type == null ? null
                        : SMS_TYPES.getOrDefault(type, "unknown(" + type + ")"));
                // Only type 1 maps to "in" and type 2 to "out". Drafts, failures and unknown types
                // get a null direction.
                data.put("direction", type != null && type == 1 ? "in"
                        : (type != null && type == 2 ? "out" : null));
                // date is always interpreted; a missing column reads as null and becomes unit
                // "missing".
                TimestampReading date = interpretTimestamp(numberLong(columns.get("date")));
                data.put("date_unit", date.unit());
                data.put("date_utc", date.isoUtc());
                // date_sent keys appear only when the column exists, so their absence marks the
                // schema rather than an empty value.
                if (columns.containsKey("date_sent")) {
                    TimestampReading sent = interpretTimestamp(numberLong(columns.get("date_sent")));
                    data.put("date_sent_unit", sent.unit());
                    data.put("date_sent_utc", sent.isoUtc());
                }
                Object threadId = columns.get("thread_id");
                // Recipients are attached only for a numeric thread_id that exists in the map;
                // otherwise resolved is false and no recipients key is written.
                if (threadId instanceof Number && recipientsByThread.containsKey(((Number) threadId).longValue())) {
                    data.put("recipients", recipientsByThread.get(((Number) threadId).longValue()));
                    data.put("recipients_resolved", true);
                } else {
                    data.put("recipients_resolved", false);
                }
                // Marks rows lacking any of the four core columns, even though a record is still
                // emitted.
                if (!present.containsAll(List.of("date", "type", "body", "address"))) {
                    data.put("partial_schema", true);
                }
                records.add(new ParsedArtifact("sms", data, file.fileId(),
                        "table:sms rowid " + rowid, "HIGH"));
                produced++;
            }
        }
        return produced;
    }

    /**
     * Reads pdu rows into memory first, capped like sms. After the cursor is closed, it builds one
     * "mms" record per row, attaching its parts and addresses through the separate lookup
     * statement.
     */
    private int readPduTable(DiscoveredFileInfo file, Statement statement,
                             Connection connection,
                             List<ParsedArtifact> records,
                             List<String> warnings) throws Exception {
        Set<String> available = tableColumns(statement, "pdu");
        if (!available.contains("_id")) {
            warnings.add(file.relPath() + ": table pdu has no _id; rows skipped.");
            return 0;
        }
        List<String> present = new ArrayList<>();
        for (String column : PDU_COLUMNS) {
            if (available.contains(column)) {
                present.add(column);
            }
        }
        List<String> select = new ArrayList<>(List.of("_id"));
        select.addAll(present);
        List<Map<String, Object>> pdus = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery(
                "SELECT " + String.join(", ", quoted(select)) + " FROM \"pdu\" LIMIT "
                        + (MAX_ROWS_PER_TABLE + 1))) {
            ResultSetMetaData meta = rows.getMetaData();
            // Unlike readSmsTable, hitting the cap breaks out of the loop rather than returning,
            // so the buffered rows still become records below.
            while (rows.next() && pdus.size() <= MAX_ROWS_PER_TABLE) {
                if (pdus.size() == MAX_ROWS_PER_TABLE) {
                    warnings.add(file.relPath() + ": table pdu truncated at "
                            + MAX_ROWS_PER_TABLE + " rows.");
                    break;
                }
                Map<String, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rows.getObject(i);
                    columns.put(meta.getColumnLabel(i),
                            value instanceof byte[] blob ? "(binary " + blob.length + " bytes)" : value);
                }
                pdus.add(columns);
            }
        }
        int produced = 0;
        // One lookup statement serves every part and addr query; each result set is closed by its
        // try block before the next query runs.
        try (Statement lookup = connection.createStatement()) {
            for (Map<String, Object> columns : pdus) {
                long rowid = ((Number) columns.get("_id")).longValue();
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "ok");
                data.put("table", "pdu");
                data.putAll(columns);
                Integer box = number(columns.get("msg_box"));
                data.put("msg_box_label", box == null ? null
                        : MMS_BOXES.getOrDefault(box, "unknown(" + box + ")"));
                // Only msg_box 1 maps to "in" and msg_box 2 to "out"; other boxes get a null
                // direction.
                data.put("direction", box != null && box == 1 ? "in"
                        : (box != null && box == 2 ? "out" : null));
                TimestampReading date = interpretTimestamp(numberLong(columns.get("date")));
                data.put("date_unit", date.unit());
                data.put("date_utc", date.isoUtc());
                if (columns.containsKey("date_sent")) {
                    TimestampReading sent = interpretTimestamp(numberLong(columns.get("date_sent")));
                    data.put("date_sent_unit", sent.unit());
                    data.put("date_sent_utc", sent.isoUtc());
                }
                // Passing data lets readParts add parts_truncated to this record and name the
                // message's _id in its warning.
                data.put("parts", readParts(lookup, rowid, warnings, file, data));
                data.put("addresses", readAddresses(lookup, rowid));
                // The MMS core set is date, msg_box and sub; body is not required.
                if (!present.containsAll(List.of("date", "msg_box", "sub"))) {
                    data.put("partial_schema", true);
                }
                records.add(new ParsedArtifact("mms", data, file.fileId(),
                        "table:pdu rowid " + rowid,
                        "unknown".equals(date.unit()) ? "MEDIUM" : "HIGH"));
                produced++;
            }
        }
        return produced;
    }

    /**
     * Returns the message's part rows ordered by seq, or an empty list when there is no part
     * table. An error here propagates and causes the whole pdu table to be skipped.
     */
    private List<Map<String, Object>> readParts(Statement lookup, long pduId,
                                                List<String> warnings,
                                                DiscoveredFileInfo file,
                                                Map<String, Object> data) throws Exception {
        // The part table is checked once per message row, not once per database.
        if (!hasTable(lookup, "part")) {
            return List.of();
        }
        List<Map<String, Object>> parts = new ArrayList<>();
        boolean truncated = false;
        try (ResultSet rows = lookup.executeQuery(
                "SELECT seq, ct, name, chset, text, data FROM \"part\" WHERE mid = "
                        + pduId + " ORDER BY seq LIMIT " + (MAX_PARTS_PER_PDU + 1))) {
            // Fetching MAX_PARTS_PER_PDU + 1 rows lets the 51st row set the truncated flag without
            // being stored.
            while (rows.next() && parts.size() <= MAX_PARTS_PER_PDU) {
                if (parts.size() == MAX_PARTS_PER_PDU) {
                    truncated = true;
                    break;
                }
                Map<String, Object> part = new LinkedHashMap<>();
                part.put("seq", rows.getObject("seq"));
                part.put("content_type", rows.getString("ct"));
                part.put("name", rows.getString("name"));
                part.put("charset", rows.getObject("chset"));
                String contentType = rows.getString("ct");
                // Text is kept only for text/ content types, compared case-insensitively; other
                // parts get a null text.
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    part.put("text", rows.getString("text"));
                } else {
                    part.put("text", null);
                }
                // the data column is kept as a reference; part bytes are not read
                part.put("data_ref", rows.getString("data"));
                parts.add(part);
            }
        }
        if (truncated) {
            warnings.add(file.relPath() + ": pdu rowid " + data.get("_id")
                    + " parts truncated at " + MAX_PARTS_PER_PDU + ".");
            data.put("parts_truncated", true);
        }
        return parts;
    }

    /**
     * Returns up to 20 addr rows for the message, ordered by _id; rows past 20 are dropped without
     * a warning or flag.
     */
    private List<Map<String, Object>> readAddresses(Statement lookup, long pduId) throws Exception {
        if (!hasTable(lookup, "addr")) {
            return List.of();
        }
        List<Map<String, Object>> addresses = new ArrayList<>();
        try (ResultSet rows = lookup.executeQuery(
                "SELECT address, type FROM \"addr\" WHERE msg_id = " + pduId
                        + " ORDER BY _id LIMIT 20")) {
            while (rows.next()) {
                Map<String, Object> address = new LinkedHashMap<>();
                address.put("address", rows.getString("address"));
                Integer type = number(rows.getObject("type"));
                // For example, type 137 becomes "from", 151 becomes "to", and 130 becomes
                // "unknown(130)".
                address.put("addr_type", type == null ? null
                        : ADDR_TYPES.getOrDefault(type, "unknown(" + type + ")"));
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * True when sqlite_master lists a table with this exact name.
     */
    private boolean hasTable(Statement statement, String table) throws Exception {
        try (ResultSet rows = statement.executeQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '" + table + "'")) {
            return rows.next();
        }
    }

    private Set<String> tableColumns(Statement statement, String table) throws Exception {
        Set<String> available = new LinkedHashSet<>();
        try (ResultSet rows = statement.executeQuery(
                "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")")) {
            while (rows.next()) {
                available.add(rows.getString("name"));
            }
        }
        return available;
    }

    /**
     * Unit is one of "missing", "milliseconds", "seconds" or "unknown"; isoUtc is set only for the
     * two epoch units.
     */
    private record TimestampReading(String unit, String isoUtc) {
    }

    /**
     * Classifies a raw date by magnitude. For example, 1_600_000_000 is read as seconds and
     * multiplied by 1000 before formatting as an ISO-8601 UTC instant. Zero or negative values
     * become "missing", and 500 becomes "unknown".
     */
    private TimestampReading interpretTimestamp(Long raw) {
        if (raw == null || raw <= 0) {
            return new TimestampReading("missing", null);
        }
        if (raw >= MILLIS_FLOOR) {
            return new TimestampReading("milliseconds", Instant.ofEpochMilli(raw).toString());
        }
        if (raw >= SECONDS_FLOOR) {
            return new TimestampReading("seconds", Instant.ofEpochMilli(raw * 1_000L).toString());
        }
        return new TimestampReading("unknown", null);
    }

    /**
     * Non-numeric values, including numeric text, give null; numbers are narrowed with intValue.
     */
    private Integer number(Object value) {
        Long parsed = numberLong(value);
        return parsed == null ? null : Integer.valueOf(parsed.intValue());
    }

    private Long numberLong(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        return null;
    }

    /**
     * Wraps each name in double quotes and doubles any quote inside it, for example a"b becomes
     * "a""b".
     */
    private List<String> quoted(List<String> columns) {
        List<String> quoted = new ArrayList<>(columns.size());
        for (String column : columns) {
            quoted.add("\"" + column.replace("\"", "\"\"") + "\"");
        }
        return quoted;
    }

    /**
     * Same 300-character trimming as parse applies, used in the table-skip warnings.
     */
    private String shortReason(Exception e) {
        String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        return reason.length() > 300 ? reason.substring(0, 300) : reason;
    }
}
