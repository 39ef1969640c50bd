/*
 * Picks SQLite files typed as databases whose paths match a known messaging app, opens each
 * read-only and turns rows of one message table into records. parse tallies outcomes and records
 * failures, and identifyChatApp picks the app from the path. readChatDatabase lists the user
 * tables and hands them to one reader: a fixed-column query for WhatsApp, or a chosen table copied
 * column by column for the others. Each reader appends to the shared list and returns its row
 * count, which parse uses to warn about databases that yield no messages.
 */
package com.aldatix.parsers;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.sqlite.SQLiteConfig;

/**
 * Parser: messaging app databases. Identifies known chat database files by name
 * and extracts message rows, timestamps, and attachment references.
 */
@Component
public class ChatDbsParser implements ArtifactParser {

    /**
     * Used both as the SQL LIMIT and as the loop bound in every reader.
     */
    private static final int MAX_MESSAGES_PER_DB = 5000;
    /**
     * Tried in identifyChatApp's order against the lowercased path; this one accepts .db
     * optionally followed by "crypt" and digits.
     */
    private static final Pattern WHATSAPP_DB = Pattern.compile("(?i).*msgstore.*\\.db(crypt\\d*)?$");
    private static final Pattern WHATSAPP_BACKUP = Pattern.compile("(?i).*whatsapp.*\\.db$");
    private static final Pattern TELEGRAM_DB = Pattern.compile("(?i).*telegram.*\\.db$");
    private static final Pattern SIGNAL_DB = Pattern.compile("(?i).*signal.*\\.db$");
    private static final Pattern VIBER_DB = Pattern.compile("(?i).*viber.*\\.db$");
    private static final Pattern LINE_DB = Pattern.compile("(?i).*line.*\\.db$");
    /**
     * The alternation splits the whole pattern, so a .db path containing either name anywhere
     * matches.
     */
    private static final Pattern FACEBOOK_DB = Pattern.compile("(?i).*facebook.*\\.db$|.*messenger.*\\.db$");

    @Override
    public String parserId() {
        return "chat-dbs";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads known messaging app SQLite databases (WhatsApp, Telegram, Signal, etc.) for message content.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            if (!"DATABASES".equals(file.magicType())) {
                continue;
            }
            String rel = file.relPath();
            if (rel == null) {
                continue;
            }

            // Only paths that match a pattern count as attempts; all others produce no record and
            // no warning.
            ChatApp app = identifyChatApp(rel);
            if (app == null) {
                continue; // not a known chat database
            }

            attempted++;
            try {
                int produced = readChatDatabase(file, app, records);
                // A recognized database with no suitable table or no rows still counts as
                // succeeded.
                succeeded++;
                if (produced == 0) {
                    warnings.add(file.relPath() + ": recognized " + app.name() + " database but no messages found.");
                }
            } catch (Exception e) {
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("app", app.name());
                data.put("status", "unreadable");
                data.put("reason", reason);
                records.add(new ParsedArtifact("chat-dbs", data, file.fileId(), "open", "LOW"));
                warnings.add(file.relPath() + ": unreadable (" + reason + ")");
            }
        }

        if (attempted == 0) {
            warnings.add("No recognized chat databases in this evidence; nothing emitted.");
        }

        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /**
     * The first matching pattern decides, so the order of checks matters: "telegram_signal.db"
     * becomes TELEGRAM because that test runs before the Signal one.
     */
    private ChatApp identifyChatApp(String relPath) {
        String lower = relPath.toLowerCase(Locale.ROOT);

        if (WHATSAPP_DB.matcher(lower).matches() || WHATSAPP_BACKUP.matcher(lower).matches()) {
            return ChatApp.WHATSAPP;
        }
        if (TELEGRAM_DB.matcher(lower).matches()) {
            return ChatApp.TELEGRAM;
        }
        if (SIGNAL_DB.matcher(lower).matches()) {
            return ChatApp.SIGNAL;
        }
        if (VIBER_DB.matcher(lower).matches()) {
            return ChatApp.VIBER;
        }
        if (LINE_DB.matcher(lower).matches()) {
            return ChatApp.LINE;
        }
        if (FACEBOOK_DB.matcher(lower).matches()) {
            return ChatApp.FACEBOOK;
        }

        return null;
    }

    private int readChatDatabase(DiscoveredFileInfo file, ChatApp app, List<ParsedArtifact> records) throws Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        config.setSharedCache(true);

        Path abs = file.absPath();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + abs, config.toProperties());
             Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA query_only = ON");

            // Get table list
            List<String> tables = new ArrayList<>();
            // Lists user tables only, skipping SQLite's internal sqlite_ tables, sorted by name,
            // so each reader's findFirst picks the alphabetically first matching table.
            try (ResultSet rs = statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
                while (rs.next()) {
                    tables.add(rs.getString("name"));
                }
            }

            // App-specific parsing
            int messageCount = 0;
            // VIBER, LINE and FACEBOOK fall to the generic reader, labelled with the enum name.
            switch (app) {
                case WHATSAPP:
                    messageCount = parseWhatsApp(statement, tables, file, records);
                    break;
                case TELEGRAM:
                    messageCount = parseTelegram(statement, tables, file, records);
                    break;
                case SIGNAL:
                    messageCount = parseSignal(statement, tables, file, records);
                    break;
                default:
                    messageCount = parseGenericChat(statement, tables, file, records, app.name());
                    break;
            }

            return messageCount;
        }
    }

    /**
     * Needs a table named exactly "messages" and returns 0 without it. If any of the ten selected
     * columns is missing, the query throws and the file becomes unreadable. Rows come newest first
     * by timestamp.
     */
    private int parseWhatsApp(Statement stmt, List<String> tables, DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        if (!tables.contains("messages")) {
            return 0;
        }

        int count = 0;
        try (ResultSet rs = stmt.executeQuery("SELECT key_remote_jid, key_from_me, data, timestamp, media_url, media_mime_type, media_size, latitude, longitude, remote_resource FROM messages ORDER BY timestamp DESC LIMIT " + MAX_MESSAGES_PER_DB)) {
            while (rs.next() && count < MAX_MESSAGES_PER_DB) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("app", "WhatsApp");
                data.put("chatJid", rs.getString("key_remote_jid"));
                data.put("fromMe", rs.getInt("key_from_me") == 1);
                data.put("text", rs.getString("data"));
                data.put("timestamp", rs.getLong("timestamp"));
                data.put("mediaUrl", rs.getString("media_url"));
                data.put("mediaMimeType", rs.getString("media_mime_type"));
                data.put("mediaSize", rs.getLong("media_size"));
                // getDouble and getLong return 0 for SQL NULL, so a message with no location or
                // media size shows 0 rather than null.
                data.put("latitude", rs.getDouble("latitude"));
                data.put("longitude", rs.getDouble("longitude"));
                data.put("remoteResource", rs.getString("remote_resource"));
                data.put("status", "ok");

                records.add(new ParsedArtifact("chat-dbs", data, file.fileId(), "whatsapp:message:" + rs.getLong("timestamp"), "MEDIUM"));
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the first table by name that starts with "message" in any case, e.g. "messages" before
     * "messages_v2". The query orders by a date column, so a table without one makes it throw and
     * the file becomes unreadable.
     */
    private int parseTelegram(Statement stmt, List<String> tables, DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        String msgTable = tables.stream()
                .filter(t -> t.matches("(?i)message.*"))
                .findFirst().orElse(null);

        if (msgTable == null) {
            return 0;
        }

        int count = 0;
        // The table name is wrapped in double quotes with any inner quote doubled, the SQL form
        // for writing a name as an identifier.
        try (ResultSet rs = stmt.executeQuery("SELECT * FROM \"" + msgTable.replace("\"", "\"\"") + "\" ORDER BY date DESC LIMIT " + MAX_MESSAGES_PER_DB)) {
            while (rs.next() && count < MAX_MESSAGES_PER_DB) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("app", "Telegram");

                // Each column is stored under its own name after path and app, so a column named
                // path or app replaces those values; status is put last and so stays "ok".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String col = rs.getMetaData().getColumnName(i);
                    data.put(col, rs.getObject(i));
                }
                data.put("status", "ok");

                // Keys use the row's position in the newest-first result, from 0 up to 4999.
                records.add(new ParsedArtifact("chat-dbs", data, file.fileId(), "telegram:" + msgTable + ":row:" + count, "MEDIUM"));
                count++;
            }
        }
        return count;
    }

    /**
     * Only a table named exactly "messages" or "sms" qualifies; with both present the sorted list
     * yields "messages".
     */
    private int parseSignal(Statement stmt, List<String> tables, DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        String msgTable = tables.stream()
                .filter(t -> t.equals("messages") || t.equals("sms"))
                .findFirst().orElse(null);

        if (msgTable == null) {
            return 0;
        }

        int count = 0;
        try (ResultSet rs = stmt.executeQuery("SELECT * FROM \"" + msgTable.replace("\"", "\"\"") + "\" ORDER BY date DESC LIMIT " + MAX_MESSAGES_PER_DB)) {
            while (rs.next() && count < MAX_MESSAGES_PER_DB) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("app", "Signal");

                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String col = rs.getMetaData().getColumnName(i);
                    data.put(col, rs.getObject(i));
                }
                data.put("status", "ok");

                records.add(new ParsedArtifact("chat-dbs", data, file.fileId(), "signal:" + msgTable + ":row:" + count, "MEDIUM"));
                count++;
            }
        }
        return count;
    }

    /**
     * The match is a substring test in any case, so with tables "chat_settings" and "messages" the
     * sorted list chooses "chat_settings".
     */
    private int parseGenericChat(Statement stmt, List<String> tables, DiscoveredFileInfo file, List<ParsedArtifact> records, String appName) throws Exception {
        // For Viber, LINE, Facebook: look for common message tables
        String msgTable = tables.stream()
                .filter(t -> t.matches("(?i).*(message|chat|sms|conversation).*"))
                .findFirst().orElse(null);

        if (msgTable == null) {
            return 0;
        }

        int count = 0;
        // With no ORDER BY, rows arrive in whatever order SQLite returns them, and their records
        // are rated LOW instead of MEDIUM.
        try (ResultSet rs = stmt.executeQuery("SELECT * FROM \"" + msgTable.replace("\"", "\"\"") + "\" LIMIT " + MAX_MESSAGES_PER_DB)) {
            while (rs.next() && count < MAX_MESSAGES_PER_DB) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("app", appName);

                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String col = rs.getMetaData().getColumnName(i);
                    data.put(col, rs.getObject(i));
                }
                data.put("status", "ok");

                records.add(new ParsedArtifact("chat-dbs", data, file.fileId(), appName.toLowerCase() + ":" + msgTable + ":row:" + count, "LOW"));
                count++;
            }
        }
        return count;
    }

    /**
     * Constant names appear in the "app" field and in warnings, and the generic reader uses them
     * as its label, lowercased in keys such as "viber:messages:row:0".
     */
    private enum ChatApp {
        WHATSAPP, TELEGRAM, SIGNAL, VIBER, LINE, FACEBOOK
    }
}
