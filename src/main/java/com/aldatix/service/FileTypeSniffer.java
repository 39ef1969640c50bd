package com.aldatix.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Content-based triage classifier. Classifies a file by its leading bytes (magic
 * numbers), with a file-extension hint as a fallback: content-based first,
 * extension-based second.
 *
 * <p>Pure and stateless: {@link #classify} reads the first {@value #PROBE_BYTES}
 * bytes of a file from disk; {@link #classifyEntry} operates on bytes already read
 * from an archive entry.
 */
public final class FileTypeSniffer {

    /** How many leading bytes to read from a staged file. Tar's ustar magic sits at
     *  offset 257, so this must cover it (plus the 5-byte magic, so 262 overall).
     *  Public so callers know how much head to keep per archive entry. */
    public static final int ENTRY_PROBE_BYTES = 280;
    /**
     * The disk path reads the same window as archive entries, so a file and the same bytes held as
     * an entry always classify alike.
     */
    private static final int PROBE_BYTES = ENTRY_PROBE_BYTES;

    /**
     * Labels are the display strings; the constant names are what get compared.
     */
    public enum Category {
        IMAGES("Images"),
        VIDEOS("Videos"),
        DOCUMENTS("Documents"),
        PDF("PDF"),
        AUDIO("Audio"),
        ARCHIVES("Archives"),
        APPLICATIONS("Applications"),
        DATABASES("Databases"),
        TEXT_LOGS("Text / Logs"),
        OTHER_UNKNOWN("Other / Unknown");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /** How a classification was reached. */
    public enum DetectionMethod {
        /**
         * CONTENT means a magic-number match (including the .apk promotion), EXTENSION means only
         * the name matched, and UNKNOWN always comes with OTHER_UNKNOWN.
         */
        CONTENT, EXTENSION, UNKNOWN
    }

    public record Classification(Category category, DetectionMethod method) {}

    /**
     * Extension fallback, used when no content signature matches. {@code .apk} is
     * hinted as Applications; a zip-magic file named {@code .apk} is also promoted
     * to Applications by the content path.
     */
    private static final Map<String, Category> EXTENSION_HINTS = Map.ofEntries(
            Map.entry("jpg", Category.IMAGES), Map.entry("jpeg", Category.IMAGES),
            Map.entry("png", Category.IMAGES), Map.entry("gif", Category.IMAGES),
            Map.entry("webp", Category.IMAGES), Map.entry("heic", Category.IMAGES),
            Map.entry("bmp", Category.IMAGES),
            Map.entry("mp4", Category.VIDEOS), Map.entry("mov", Category.VIDEOS),
            Map.entry("3gp", Category.VIDEOS), Map.entry("mkv", Category.VIDEOS),
            Map.entry("avi", Category.VIDEOS),
            Map.entry("pdf", Category.PDF),
            Map.entry("mp3", Category.AUDIO), Map.entry("wav", Category.AUDIO),
            Map.entry("ogg", Category.AUDIO), Map.entry("m4a", Category.AUDIO),
            Map.entry("flac", Category.AUDIO),
            Map.entry("zip", Category.ARCHIVES), Map.entry("rar", Category.ARCHIVES),
            Map.entry("7z", Category.ARCHIVES), Map.entry("tar", Category.ARCHIVES),
            Map.entry("gz", Category.ARCHIVES),
            Map.entry("apk", Category.APPLICATIONS),
            Map.entry("db", Category.DATABASES), Map.entry("sqlite", Category.DATABASES),
            Map.entry("sqlite3", Category.DATABASES),
            Map.entry("txt", Category.TEXT_LOGS), Map.entry("log", Category.TEXT_LOGS),
            Map.entry("csv", Category.TEXT_LOGS), Map.entry("json", Category.TEXT_LOGS),
            Map.entry("xml", Category.TEXT_LOGS), Map.entry("html", Category.TEXT_LOGS),
            Map.entry("md", Category.TEXT_LOGS),
            Map.entry("doc", Category.DOCUMENTS), Map.entry("docx", Category.DOCUMENTS),
            Map.entry("xls", Category.DOCUMENTS), Map.entry("xlsx", Category.DOCUMENTS),
            Map.entry("ppt", Category.DOCUMENTS), Map.entry("pptx", Category.DOCUMENTS),
            Map.entry("odt", Category.DOCUMENTS));

    private FileTypeSniffer() {}

    /**
     * Content wins over the name: a PNG named notes.txt is IMAGES, and the extension is consulted
     * only when no signature matches.
     */
    public static Classification classify(Path file, String filename) {
        Category content = sniffContent(file);
        if (content != null) {
            // Any ARCHIVES match (zip, gzip, rar or tar) named .apk becomes APPLICATIONS, and the
            // method stays CONTENT.
            if (content == Category.ARCHIVES && hasExtension(filename, "apk")) {
                return new Classification(Category.APPLICATIONS, DetectionMethod.CONTENT);
            }
            return new Classification(content, DetectionMethod.CONTENT);
        }
        Category hint = hintFromName(filename);
        if (hint != null) {
            return new Classification(hint, DetectionMethod.EXTENSION);
        }
        return new Classification(Category.OTHER_UNKNOWN, DetectionMethod.UNKNOWN);
    }

    /**
     * Case-insensitive match on the text after the last dot: "app.APK" matches, "apk" with no dot
     * does not, and a null name never matches.
     */
    private static boolean hasExtension(String filename, String extension) {
        if (filename == null) {
            return false;
        }
        int dot = filename.lastIndexOf('.');
        return dot >= 0 && filename.substring(dot + 1).toLowerCase(Locale.ROOT).equals(extension);
    }

    private static Category hintFromName(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        // A name with no dot or ending in a dot gives no hint; a dotfile such as ".log" is read as
        // extension "log".
        if (dot < 0 || dot == filename.length() - 1) {
            return null;
        }
        return EXTENSION_HINTS.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static Category sniffContent(Path file) {
        try {
            // Directories, missing paths and empty files fall through to the extension hint, as
            // does any IOException below.
            if (!Files.isRegularFile(file) || Files.size(file) == 0L) {
                return null; // empty files fall through to the extension hint
            }
            byte[] header;
            try (InputStream in = Files.newInputStream(file)) {
                // Returns fewer bytes for short files; signatures longer than the returned array
                // just fail to match.
                header = in.readNBytes(PROBE_BYTES);
            }
            return sniffBytes(header);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Classify an archive entry from bytes already read for it. Content magic first,
     * then the entry-name extension hint, then OTHER_UNKNOWN — same priority as
     * {@link #classify}.
     */
    public static Classification classifyEntry(String entryName, byte[] head) {
        // A null or empty head skips content matching entirely, so only the entry name can
        // classify it.
        Category content = head == null || head.length == 0 ? null : sniffBytes(head);
        if (content != null) {
            if (content == Category.ARCHIVES && hasExtension(entryName, "apk")) {
                return new Classification(Category.APPLICATIONS, DetectionMethod.CONTENT);
            }
            return new Classification(content, DetectionMethod.CONTENT);
        }
        Category hint = hintFromName(entryName);
        if (hint != null) {
            return new Classification(hint, DetectionMethod.EXTENSION);
        }
        return new Classification(Category.OTHER_UNKNOWN, DetectionMethod.UNKNOWN);
    }

    /**
     * Magic-number matching on raw leading bytes. Returns null when no signature
     * matches (caller falls through to the extension hint).
     */
    static Category sniffBytes(byte[] header) {
        // Order matters: the first matching signature wins.
        if (header == null || header.length == 0) {
            return null;
        }
        // Ordered checks; specific signatures before the generic text fallback.
        if (startsWith(header, (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47)) {
            return Category.IMAGES; // PNG
        }
        // JPEG is tested before the mp3 frame-sync check; its second byte 0xD8 masked with 0xE0
        // gives 0xC0, so the two cannot collide.
        if (startsWith(header, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF)) {
            return Category.IMAGES; // JPEG
        }
        if (startsWithAscii(header, "GIF8")) {
            return Category.IMAGES; // GIF87a / GIF89a
        }
        // A RIFF container with any other form type is not matched here and continues to the later
        // checks.
        if (startsWithAscii(header, "RIFF")) {
            if (rangeEquals(header, 8, "WEBP")) {
                return Category.IMAGES;
            }
            if (rangeEquals(header, 8, "WAVE")) {
                return Category.AUDIO;
            }
        }
        // Bytes 0-3 are the box size, so "ftyp" sits at offset 4. Every ISO base media file, .heic
        // and .m4a included, is reported as VIDEOS.
        if (rangeEquals(header, 4, "ftyp")) {
            return Category.VIDEOS; // ISO base media (mp4/mov/3gp)
        }
        if (startsWithAscii(header, "ID3")) {
            return Category.AUDIO; // mp3 with ID3 tag
        }
        // Frame sync is the top 11 bits set: 0xFF, then a second byte whose top three bits are all
        // 1.
        if (header.length > 1 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xE0) == 0xE0) {
            return Category.AUDIO; // mp3 frame sync
        }
        if (startsWithAscii(header, "OggS")) {
            return Category.AUDIO;
        }
        if (startsWithAscii(header, "%PDF")) {
            return Category.PDF;
        }
        // Office Open XML files and jars share the zip header, so they land in ARCHIVES rather
        // than DOCUMENTS; only .apk is promoted.
        if (startsWith(header, (byte) 0x50, (byte) 0x4B, (byte) 0x03, (byte) 0x04)) {
            return Category.ARCHIVES; // zip, docx, xlsx, pptx, apk, jar
        }
        if (startsWith(header, (byte) 0x1F, (byte) 0x8B)) {
            return Category.ARCHIVES; // gzip
        }
        if (startsWithAscii(header, "Rar!")) {
            return Category.ARCHIVES;
        }
        if (startsWithAscii(header, "SQLite format 3")) {
            return Category.DATABASES;
        }
        // The magic spans offsets 257 to 261, so at least 262 bytes are needed.
        if (header.length >= 262 && rangeEquals(header, 257, "ustar")) {
            return Category.ARCHIVES; // tar
        }
        // Text is the last resort, so a header that is fully printable but starts with a known
        // magic keeps that magic's category.
        if (isText(header)) {
            return Category.TEXT_LOGS;
        }
        return null;
    }

    /**
     * Compares signed bytes, so callers cast values above 0x7F (e.g. (byte) 0x89).
     */
    private static boolean startsWith(byte[] header, byte... prefix) {
        if (header.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (header[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWithAscii(byte[] header, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return startsWith(header, bytes);
    }

    private static boolean rangeEquals(byte[] header, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // A header too short for the range returns false instead of throwing.
        if (header.length < offset + bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (header[offset + i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the probed window is judged. Bytes 0x80 and above are accepted, so UTF-8 and Latin-1
     * text pass; NUL and C0 controls other than tab, LF and CR reject.
     */
    private static boolean isText(byte[] header) {
        if (header.length == 0) { // callers guard; total so the class is safe standalone
            return false;
        }
        int checked = 0;
        for (byte b : header) {
            int unsigned = b & 0xFF;
            if (unsigned == 0) {
                return false; // NUL byte => binary
            }
            if (unsigned < 0x20 && unsigned != 0x09 && unsigned != 0x0A && unsigned != 0x0D) {
                return false; // other control char => binary
            }
            checked++;
        }
        return checked > 0;
    }
}
