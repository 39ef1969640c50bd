/*
 * Scans evidence files marked as text logs or databases for URLs with one shared regular
 * expression. Text files are decoded whole and matched directly; SQLite databases are opened
 * read-only, and each table's text-like columns are queried and their values matched. Every match
 * becomes one record holding its domain, a suspicious flag and nearby context, with at most
 * MAX_URLS_PER_FILE records per file. A file whose extraction throws gets an error record and a
 * warning, and the scan moves on to the next file.
 */
package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.sqlite.SQLiteConfig;

/**
 * Extracts URLs and domain-related indicators from text files, databases, and dumps.
 * Flags domains that look suspicious.
 */
@Component
public class UrlExtractionParser implements ArtifactParser {

    // URL pattern (basic)
    private static final Pattern URL_PATTERN = Pattern.compile(
        "\\b(?:https?|ftp|file)://[^\\s/$.?#].[^\\s]*|" +
        "\\b(?:www\\.)[^\\s/$.?#].[^\\s]*|" +
        "\\b[a-zA-Z0-9.-]+\\.(?:com|org|net|edu|gov|io|co|ai|app|dev|xyz|info|biz|me|tv|cc|ws|name|mobi|pro|tech|online|site|store|shop|blog|news|media|design|studio|agency|group|company|solutions|services|systems|network|digital|cloud|software|technology|it|web|email|mail|sms|chat|api|cdn|static|assets|img|images|photos|video|stream|live|cdn|edge|origin|api|v[0-9]+|admin|panel|dashboard|portal|login|auth|oauth|sso|saml|ldap|vpn|ssh|ftp|mail|smtp|pop|imap|dns|ns[0-9]*|mx)[^\\s]*",
        Pattern.CASE_INSENSITIVE
    );
    
    // Top-level domains treated as suspicious
    private static final String[] SUSPICIOUS_TLDS = {
        "", "", "", "", "", "", 
        "top", "club", "work", "date", "", "loan", 
        "win", "party", "review", "racing", "stream", 
        "science", "download", "faith", "accountant", 
        "cricket", "trade", "webcam", "click"
    };
    
    /**
     * The budget covers all tables of a database together. It also sets the SQL LIMIT: after 940
     * URLs, the next table is queried with LIMIT 60.
     */
    private static final int MAX_URLS_PER_FILE = 1000;

    @Override
    public String parserId() { return "url-extract"; }

    @Override
    public String version() { return "1.0.0"; }

    @Override
    public String description() {
        return "Extracts URLs and domain indicators from text files, databases, and provider dumps.";
    }

    /**
     * Only the two accepted types count as attempted. A file that yields no URLs still counts as
     * succeeded. Any exception stays with its own file and stops only that file's extraction.
     */
    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            String magic = file.magicType();
            
            // Scan text files and databases
            if (!"TEXT_LOGS".equals(magic) && !"DATABASES".equals(magic)) {
                continue;
            }
            
            attempted++;
            
            try {
                int produced = extractUrls(file, records);
                succeeded++;
                if (produced == 0) {
                    warnings.add(file.relPath() + "");
                }
            } catch (Exception e) {
                failed++;
                // A null message falls back to the exception's simple class name, so the reason is
                // never null before being cut to 300 characters.
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) reason = reason.substring(0, 300);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "error");
                data.put("reason", reason);
                records.add(new ParsedArtifact("url-extract", data, file.fileId(), "scan", ""));
                warnings.add(file.relPath() + ": scan error (" + reason + ")");
            }
        }

        if (attempted == 0) {
            warnings.add("No text files or databases in this evidence for URL extraction; nothing emitted.");
        }
        // List.copyOf returns unmodifiable lists, so callers cannot change the result.
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /**
     * Since parse passes only the two accepted types, exactly one branch runs; any other type
     * would return 0.
     */
    private int extractUrls(DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        int urlCount = 0;
        Path abs = file.absPath();
        String magic = file.magicType();
        
        if ("TEXT_LOGS".equals(magic)) {
            // Read text file and extract URLs
            urlCount += extractFromTextFile(abs, file, records);
        } else if ("DATABASES".equals(magic)) {
            // Extract from SQLite databases
            urlCount += extractFromDatabase(abs, file, records);
        }
        
        return urlCount;
    }

    /**
     * The whole file is held in memory at once; no size check is made here.
     */
    private int extractFromTextFile(Path file, DiscoveredFileInfo fileInfo, List<ParsedArtifact> records) throws Exception {
        int count = 0;
        // Decoding the bytes, unlike Files.readString, replaces malformed UTF-8 rather than failing.
        String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        
        Matcher matcher = URL_PATTERN.matcher(content);
        // Matches past the cap are ignored, and the records already added for this file are kept.
        while (matcher.find() && count < MAX_URLS_PER_FILE) {
            String url = matcher.group();
            String domain = extractDomain(url);
            boolean suspicious = isSuspiciousDomain(domain);
            
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", fileInfo.relPath());
            data.put("url", url);
            data.put("domain", domain);
            data.put("suspicious", suspicious);
            // Context is centred on the match start, not its end.
            data.put("context", extractContext(content, matcher.start(), 100));
            data.put("status", "");
            
            // The key uses the URL's hash, so the same URL found twice in one file gives two
            // records with equal keys.
            records.add(new ParsedArtifact("url-extract", data, fileInfo.fileId(), 
                "url:" + url.hashCode(), "MEDIUM"));
            count++;
        }
        
        return count;
    }

    private int extractFromDatabase(Path file, DiscoveredFileInfo fileInfo, List<ParsedArtifact> records) throws Exception {
        int count = 0;
        
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        config.setSharedCache(true);
        
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file, config.toProperties());
             Statement statement = connection.createStatement()) {
            
            statement.execute("PRAGMA query_only = ON");
            
            // Get all tables
            List<String> tables = new ArrayList<>();
            // In LIKE, '_' matches any single character, so any table whose name starts with
            // "sqlite" plus one more character is skipped, not just internal ones. Sorting by name
            // makes the scan order, and so the point where the cap cuts off, repeatable.
            try (ResultSet rs = statement.executeQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
                while (rs.next()) {
                    tables.add(rs.getString("name"));
                }
            }
            
            // Scan each table for URLs in text columns
            for (String table : tables) {
                // The check runs before each table, so no more tables are read once the file's
                // budget is spent.
                if (count >= MAX_URLS_PER_FILE) break;
                // Identifiers are double-quoted, so embedded quotes are doubled
                String quotedTable = table.replace("\"", "\"\"");
                
                // Get columns
                List<String> textColumns = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery("PRAGMA table_info(\"" + quotedTable + "\")")) {
                    while (rs.next()) {
                        // Declared types such as VARCHAR(255) match through "CHAR". A column
                        // declared without a type has an empty type string and is skipped.
                        String type = rs.getString("type").toUpperCase();
                        if (type.contains("TEXT") || type.contains("CHAR") || type.contains("BLOB")) {
                            textColumns.add(rs.getString("name"));
                        }
                    }
                }
                
                // Tables with no text-like columns are never queried.
                if (textColumns.isEmpty()) continue;
                
                // Query with text columns
                StringBuilder whereClause = new StringBuilder();
                // Each column name gets the same quote doubling as the table name before being
                // written into the filter.
                for (int i = 0; i < textColumns.size(); i++) {
                    String quotedColumn = textColumns.get(i).replace("\"", "\"\"");
                    if (i > 0) whereClause.append("");
                    whereClause.append("\"").append(quotedColumn).append("");
                    whereClause.append("").append(quotedColumn).append("\" LIKE '%www.%'");
                }
                
                // LIMIT caps rows, not URLs. A row may hold several URLs or none, so the checks
                // inside the loops still enforce the cap.
                String query = "SELECT * FROM \"" + quotedTable + "\" WHERE " + whereClause + 
                              " LIMIT " + (MAX_URLS_PER_FILE - count);
                
                try (ResultSet rs = statement.executeQuery(query)) {
                    while (rs.next() && count < MAX_URLS_PER_FILE) {
                        for (String col : textColumns) {
                            // Values are read by column name, and SQL NULLs are skipped.
                            String value = rs.getString(col);
                            if (value == null) continue;
                            
                            Matcher matcher = URL_PATTERN.matcher(value);
                            while (matcher.find() && count < MAX_URLS_PER_FILE) {
                                String url = matcher.group();
                                String domain = extractDomain(url);
                                boolean suspicious = isSuspiciousDomain(domain);
                                
                                Map<String, Object> data = new LinkedHashMap<>();
                                data.put("path", fileInfo.relPath());
                                data.put("table", table);
                                data.put("column", col);
                                data.put("url", url);
                                data.put("domain", domain);
                                data.put("suspicious", suspicious);
                                data.put("context", extractContext(value, matcher.start(), 100));
                                // Column 1 of SELECT * is the table's first declared column, which
                                // is not always SQLite's rowid.
                                data.put("rowId", rs.getObject(1));
                                data.put("status", "");
                                
                                // Adding table and column to the key separates hits of the same
                                // URL in different places.
                                records.add(new ParsedArtifact("url-extract", data, fileInfo.fileId(), 
                                    "" + table + ":" + col + ":" + url.hashCode(), "MEDIUM"));
                                count++;
                            }
                        }
                    }
                }
            }
        }
        
        return count;
    }

    /**
     * After stripping the prefixes, the text is cut at the earliest position of any listed
     * separator; if none occurs, the whole remainder is kept. The result is lowercased with
     * Locale.ROOT so it does not depend on the system locale. Any exception yields "unknown".
     */
    private String extractDomain(String url) {
        try {
            String noProto = url.replaceFirst("", "");
            noProto = noProto.replaceFirst("", "");
            // Cut at the earliest separator character
            int end = noProto.length();
            for (char c : new char[]{}) {
                int pos = noProto.indexOf(c);
                if (pos >= 0 && pos < end) {
                    end = pos;
                }
            }
            return noProto.substring(0, end).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Three rules are checked in order, and the first that holds returns true: a listed suffix, a
     * whole-string pattern, then the dot count. For example, "a.b.c.d.example" has four dots and
     * is flagged, while "mail.example.co.uk" has three and passes the dot rule.
     */
    private boolean isSuspiciousDomain(String domain) {
        if (domain == null) return false;
        
        // Check TLD
        for (String tld : SUSPICIOUS_TLDS) {
            // The leading dot keeps a bare domain equal to a listed suffix, or one that merely
            // ends in its letters, from matching.
            if (domain.endsWith("." + tld)) {
                return true;
            }
        }
        
        if (domain.matches("")) {
            return true;
        }
        
        // Check for many subdomain levels
        int dots = 0;
        for (char c : domain.toCharArray()) {
            if (c == '.') dots++;
        }
        if (dots > 3) {
            return true;
        }
        
        return false;
    }

    private String extractContext(String text, int matchStart, int radius) {
        // The window runs from radius before the match start to radius after it, clamped to the
        // text. A match at offset 30 with radius 100 gives the window [0, 130).
        int start = Math.max(0, matchStart - radius);
        int end = Math.min(text.length(), matchStart + radius);
        String context = text.substring(start, end).replaceAll("", " ").trim();
        // Anything longer than 200 characters is cut to 200 and marked with "...".
        return context.length() > 200 ? context.substring(0, 200) + "..." : context;
    }
}
