package com.aldatix.parsers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.stereotype.Component;

/**
 * File Anomaly Parser: scans the file inventory for anomalies that may indicate
 * tampered, disguised, or suspicious files — like a forensic auditor checking
 * for files that don't look like what they claim to be.
 *
 * Detects:
 * - Signature mismatch (file content doesn't match its extension)
 * - Files in suspicious locations (/data/local/tmp, cache, downloads) or with suspicious names
 * - Executable files outside system directories
 * - Archive files with executables or suspicious paths inside
 * - Double extensions (.pdf.exe, .jpg.apk)
 * - Hidden files (any path segment starting with .)
 * - Very large files whose start is all zero (sparse or padded)
 * - Polyglot files (both archive and image/PDF/text headers)
 */
@Component
public class FileAnomalyParser implements ArtifactParser {

    private static final int MAX_ANOMALIES_PER_FILE = 20;

    @Override
    public String parserId() { return "file-anomaly"; }

    @Override
    public String version() { return "1.0.0"; }

    @Override
    public String description() {
        return "Scans file inventory for signature mismatches, suspicious paths, and file-level anomalies.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0, succeeded = 0, failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            // Every file in the inventory is scanned; there is no type or path filter.
            attempted++;
            try {
                checkFile(file, records);
                succeeded++;
            } catch (Exception e) {
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) reason = reason.substring(0, 300);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "error");
                data.put("reason", reason);
                // Anomaly records added before the exception stay in the list. A failed file can
                // therefore have both anomaly records and this error record.
                records.add(new ParsedArtifact(parserId(), data, file.fileId(), "scan", "LOW"));
                warnings.add(file.relPath() + ": scan error (" + reason + ")");
            }
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    private int checkFile(DiscoveredFileInfo file, List<ParsedArtifact> records) throws Exception {
        int anomalies = 0;
        Path abs = file.absPath();
        String rel = file.relPath();
        String magicType = file.magicType();
        // A null path becomes "", so every path-based check below sees nothing to match.
        String relLower = rel == null ? "" : rel.toLowerCase(Locale.ROOT);

        // Signature mismatch: file type doesn't match extension
        String expectedExt = extensionForType(magicType);
        if (expectedExt != null) {
            int lastDot = relLower.lastIndexOf('.');
            // A dot in a folder name (e.g. a package folder) is no extension of the file.
            if (lastDot < relLower.lastIndexOf('/')) lastDot = -1;
            String actualExt = lastDot >= 0 ? relLower.substring(lastDot + 1) : "";
            // A file with no extension is never flagged as a mismatch, and neither is a magic type
            // missing from extensionForType.
            if (!actualExt.isEmpty() && !("," + expectedExt + ",").contains("," + actualExt + ",")) {
                addAnomaly(file, records, "SIGNATURE_MISMATCH",
                    "File content is " + magicType + " but extension is ." + actualExt);
                anomalies++;
            }
        }

        // Suspicious filesystem locations
        if (isSuspiciousPath(relLower)) {
            addAnomaly(file, records, "SUSPICIOUS_PATH",
                "File located in suspicious path: " + rel);
            anomalies++;
        }

        // Executable files outside system directories
        if (isExecutable(relLower) && !isExecutableLocation(relLower)) {
            addAnomaly(file, records, "EXECUTABLE_IN_DATA",
                "Executable file in non-executable location: " + rel);
            anomalies++;
        }

        // Hidden files (dot-prefixed)
        if (isHiddenFile(relLower)) {
            addAnomaly(file, records, "HIDDEN_FILE",
                "Hidden file: " + rel);
            anomalies++;
        }

        // Double extensions
        if (hasDoubleExtension(relLower)) {
            addAnomaly(file, records, "DOUBLE_EXTENSION",
                "Double extension detected: " + rel);
            anomalies++;
        }

        // Polyglot detection
        String polyglot = detectPolyglot(abs);
        if (polyglot != null) {
            addAnomaly(file, records, "POLYGLOT",
                "Polyglot file detected: " + polyglot + " (" + rel + ")");
            anomalies++;
        }

        // Archive with executables
        if ("ARCHIVES".equals(magicType)) {
            // MAX_ANOMALIES_PER_FILE limits only the archive-entry anomalies, not the ones found
            // above.
            anomalies += checkArchiveContents(abs, file, records);
        }

        // Size anomaly check
        try {
            long size = Files.size(abs);
            // 100 MiB is 104,857,600 bytes. Only the first 1024 bytes are inspected, so later
            // content does not affect the result.
            if (size > 100L * 1024 * 1024) {
                try (InputStream in = Files.newInputStream(abs)) {
                    byte[] head = in.readNBytes(1024);
                    if (isAllZero(head)) {
                        addAnomaly(file, records, "SPARSE_LARGE_FILE",
                            "Large file appears sparse/empty: " + rel + " (" + size + " bytes)");
                        anomalies++;
                    }
                }
            }
        } catch (Exception ignored) {}

        // If no anomalies found, still create a record to show parser is active
        if (anomalies == 0) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", rel);
            data.put("status", "clean");
            data.put("anomalyCount", 0);
            records.add(new ParsedArtifact(parserId(), data, file.fileId(), "scan", "MEDIUM"));
        }

        return anomalies;
    }

    private void addAnomaly(DiscoveredFileInfo file, List<ParsedArtifact> records, String type, String detail) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());
        data.put("anomalyType", type);
        data.put("detail", detail);
        data.put("status", "anomaly");
        records.add(new ParsedArtifact(parserId(), data, file.fileId(), "anomaly:" + type, "MEDIUM"));
    }

    private String extensionForType(String magicType) {
        if (magicType == null) return null;
        return switch (magicType) {
            case "IMAGES" -> "jpg,jpeg,png,gif,webp,heic,bmp";
            case "VIDEOS" -> "mp4,mov,3gp,mkv,avi";
            case "AUDIO" -> "mp3,wav,ogg,m4a,flac";
            case "PDF" -> "pdf";
            case "ARCHIVES" -> "zip,rar,7z,tar,gz";
            case "APPLICATIONS" -> "apk";
            case "DATABASES" -> "db,sqlite,sqlite3";
            case "TEXT_LOGS" -> "txt,log,csv,json,xml,html,md";
            case "DOCUMENTS" -> "doc,docx,xls,xlsx,ppt,pptx,odt";
            default -> null;
        };
    }

    private boolean isSuspiciousPath(String relLower) {
        String[] suspicious = {
            "/data/local/tmp/", "/sdcard/download/", "/sdcard/downloads/",
            "/cache/", "/tmp/", "/data/app/", "/data/data/",
            ".apk", ".dex", ".so", ".jar",
            "payload", "exploit", "shell", "root", "su", "busybox"
        };
        for (String s : suspicious) {
            // A folder entry matches anywhere; an extension or name entry only where no letter or
            // digit follows, and a name entry also where none comes before: "su" matches "xbin/su"
            // but not "result.txt", ".so" matches "lib.so" but not "my.song".
            String before = s.startsWith(".") ? "" : "(?<![a-z0-9])";
            if (s.startsWith("/") ? relLower.contains(s)
                    : Pattern.compile(before + Pattern.quote(s) + "(?![a-z0-9])").matcher(relLower).find()) return true;
        }
        return false;
    }

    private boolean isExecutable(String relLower) {
        return relLower.endsWith(".apk") || relLower.endsWith(".dex") ||
               relLower.endsWith(".so") || relLower.endsWith(".jar") ||
               relLower.endsWith(".exe") || relLower.endsWith(".bin") ||
               relLower.endsWith(".sh") || relLower.endsWith(".py");
    }

    private boolean isExecutableLocation(String relLower) {
        return relLower.contains("/system/") || relLower.contains("/vendor/") ||
               relLower.contains("/product/") || relLower.contains("/system_ext/") ||
               relLower.contains("/apex/") || relLower.contains("/odm/") ||
               relLower.contains("/oem/");
    }

    private boolean isHiddenFile(String relLower) {
        String[] parts = relLower.split("/");
        for (String part : parts) {
            // A lone "." segment is not treated as hidden, while ".." and names like ".nomedia"
            // are.
            if (part.startsWith(".") && part.length() > 1) return true;
        }
        return false;
    }

    private boolean hasDoubleExtension(String relLower) {
        String[] doubleExts = {
            ".pdf.exe", ".doc.exe", ".jpg.exe", ".png.exe", ".txt.exe",
            ".pdf.apk", ".doc.apk", ".jpg.apk", ".png.apk"
        };
        for (String de : doubleExts) {
            // Only these exact pairs at the end of the path are reported; other combinations are
            // not.
            if (relLower.endsWith(de)) return true;
        }
        return false;
    }

    private String detectPolyglot(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(512);
            // Files shorter than 100 bytes are never reported as polyglots.
            if (head.length < 100) return null;
            boolean isImage = startsWith(head, new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47}) ||
                              startsWith(head, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}) ||
                              startsWithAscii(head, "GIF8");
            // A zip reader finds the archive from the end of the file, so a zip appended to an
            // image, PDF or text file is found by opening the file as a zip. Only such a file is
            // opened; no other head can give a polyglot below.
            boolean isZip = (isImage || startsWithAscii(head, "%PDF") || isText(head))
                    && (startsWith(head, new byte[]{0x50, 0x4B, 0x03, 0x04}) || opensAsZip(file));
            if (isZip && isImage) return "ZIP+IMAGE";
            if (isZip && startsWithAscii(head, "%PDF")) return "ZIP+PDF";
            if (isZip && isText(head)) return "ZIP+TEXT";
            return null;
        }
    }

    private boolean opensAsZip(Path file) {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int checkArchiveContents(Path archive, DiscoveredFileInfo file, List<ParsedArtifact> records) {
        int anomalies = 0;
        // Every ARCHIVES file is opened as a zip. Formats ZipFile cannot read throw, are
        // swallowed, and contribute 0.
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // The cap is checked before each entry, and one entry can add two anomalies, so the
            // count can reach 21.
            while (entries.hasMoreElements() && anomalies < MAX_ANOMALIES_PER_FILE) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (entry.isDirectory()) continue;
                if (isExecutable(name)) {
                    addAnomaly(file, records, "EXECUTABLE_IN_ARCHIVE",
                        "Executable in archive: " + file.relPath() + " -> " + entry.getName());
                    anomalies++;
                }
                if (isSuspiciousPath(name)) {
                    addAnomaly(file, records, "SUSPICIOUS_PATH_IN_ARCHIVE",
                        "Suspicious path in archive: " + file.relPath() + " -> " + entry.getName());
                    anomalies++;
                }
            }
        } catch (Exception ignored) {}
        return anomalies;
    }

    private boolean startsWith(byte[] header, byte[] prefix) {
        // A header shorter than the prefix returns false instead of indexing past its end.
        if (header.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (header[i] != prefix[i]) return false;
        }
        return true;
    }

    private boolean startsWithAscii(byte[] header, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return startsWith(header, bytes);
    }

    private boolean isText(byte[] header) {
        if (header.length == 0) return false;
        for (byte b : header) {
            // Bytes are masked to 0–255. Tab, LF and CR are the only control bytes allowed, and
            // bytes of 128 or more count as text.
            int unsigned = b & 0xff;
            if (unsigned == 0) return false;
            if (unsigned < 32 && unsigned != 9 && unsigned != 10 && unsigned != 13) return false;
        }
        return true;
    }

    private boolean isAllZero(byte[] data) {
        for (byte b : data) if (b != 0) return false;
        return true;
    }
}
