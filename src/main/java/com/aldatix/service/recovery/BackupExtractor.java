/*
 * Lists backup containers from their headers alone, choosing a reader by file extension. summarize
 * reads ZIP through its central directory and TAR by walking 512-byte headers. For an Android
 * backup it reads four text header lines, then walks the TAR stream behind them, inflated when
 * flagged compressed. Each entry is annotated through DatabaseSiblingResolver, and a listing stops
 * at MAX_ENTRIES with truncated set. Any I/O or parsing failure returns what was listed so far
 * with a note instead of throwing.
 */
package com.aldatix.service.recovery;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Lists the entries of .zip, .tar and Android .ab backup containers without extracting them. */
public final class BackupExtractor {

    /**
     * Cap per container; truncated is set only when at least one entry beyond the cap actually
     * exists.
     */
    private static final int MAX_ENTRIES = 200;

    public record Entry(String name, long size, String note) {}

    public record ContainerSummary(String fileName, String containerKind, List<Entry> entries,
                                   boolean truncated, String note) {}

    private BackupExtractor() {
    }

    public static boolean isContainer(Path file) {
        return kindOf(file) != null;
    }

    public static ContainerSummary summarize(Path container) {
        // Anything not ZIP or TAR, including a name with an unknown extension, takes the Android
        // branch and is refused there if the header is missing.
        String kind = kindOf(container);
        List<Entry> entries = new ArrayList<>();
        boolean truncated;
        String note;
        try {
            if ("ZIP".equals(kind)) {
                truncated = listZip(container, entries);
                note = "ZIP central directory listed; nothing extracted.";
            } else if ("TAR".equals(kind)) {
                try (InputStream in = new BufferedInputStream(Files.newInputStream(container))) {
                    truncated = listTar(in, entries);
                }
                note = "TAR headers listed; nothing extracted.";
            } else {
                try (InputStream in = new BufferedInputStream(Files.newInputStream(container))) {
                    String magic = readLine(in);
                    String version = readLine(in);
                    // An Android backup header is four lines: magic, version, compression flag
                    // ("1" means compressed) and encryption name; reading them leaves the stream
                    // at the payload.
                    boolean compressed = "1".equals(readLine(in));
                    String encryption = readLine(in);
                    if (!"ANDROID BACKUP".equals(magic)) {
                        return new ContainerSummary(name(container), kind, List.of(), false,
                                "No Android backup header; not listed.");
                    }
                    // Only an encryption line of "none", in any case, goes on; any other value,
                    // including an empty line at end of file, returns no entries.
                    if (!"none".equalsIgnoreCase(encryption)) {
                        return new ContainerSummary(name(container), kind, List.of(), false,
                                "Android backup v" + version + " is encrypted (" + encryption + "); not opened, no encryption defeat.");
                    }
                    // A compressed payload is zlib-deflated, so InflaterInputStream hands the TAR
                    // walker plain TAR data either way.
                    truncated = listTar(compressed ? new InflaterInputStream(in) : in, entries);
                    note = "Android backup v" + version + (compressed ? " (compressed)" : "") + " TAR headers listed; nothing extracted.";
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers a non-octal size field and unusable entry names;
            // entries gathered before the failure are kept, with truncated false.
            return new ContainerSummary(name(container), kind, List.copyOf(entries), false,
                    "Listing stopped: " + e.getMessage());
        }
        return new ContainerSummary(name(container), kind, List.copyOf(entries), truncated, note);
    }

    private static boolean listZip(Path container, List<Entry> entries) throws IOException {
        try (ZipFile zip = new ZipFile(container.toFile())) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                // Checked before taking the next entry, so a ZIP with exactly 200 entries is not
                // marked truncated.
                if (entries.size() >= MAX_ENTRIES) {
                    return true;
                }
                ZipEntry z = e.nextElement();
                // ZipEntry.getSize returns -1 when the archive records no size.
                entries.add(entry(z.getName(), z.getSize(), z.isDirectory()));
            }
        }
        return false;
    }

    /** Reads 512-byte ustar headers and skips each entry's data blocks. */
    private static boolean listTar(InputStream in, List<Entry> entries) throws IOException {
        while (true) {
            byte[] header = in.readNBytes(512);
            // A short read means the stream ended; a header whose first byte is zero is the
            // end-of-archive block.
            if (header.length < 512 || header[0] == 0) {
                return false;
            }
            // Checked only after a real header has been read, so truncated reports an entry that
            // truly lies beyond the cap.
            if (entries.size() >= MAX_ENTRIES) {
                return true;
            }
            String name = field(header, 0, 100);
            // The ustar prefix field; when it is non-empty it is joined to the name with '/'.
            String prefix = field(header, 345, 155);
            String sizeField = field(header, 124, 12).trim();
            // The size is octal ASCII: "00000001750" gives 1000. Any other text throws and ends
            // the listing.
            long size = sizeField.isEmpty() ? 0 : Long.parseLong(sizeField, 8);
            // Typeflag '5' marks a directory entry.
            entries.add(entry(prefix.isEmpty() ? name : prefix + "/" + name, size, header[156] == '5'));
            // Entry data is padded to whole 512-byte blocks: size 1000 skips 1024, size 0 skips
            // nothing. A cut-off archive throws EOFException here.
            in.skipNBytes((size + 511) / 512 * 512);
        }
    }

    private static Entry entry(String name, long size, boolean directory) {
        // Backslashes become '/' so a Windows-style entry name still yields its last segment for
        // the database check.
        String note = directory ? "directory"
                : DatabaseSiblingResolver.isDatabaseFile(Path.of(name.replace('\\', '/')).getFileName())
                ? "database candidate" : "";
        return new Entry(name, size, note);
    }

    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        // Header fields end at the first NUL byte or fill their full width.
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        // Stops at a newline, at end of stream, or after 64 characters; the newline is consumed
        // but not returned, and an overlong line leaves its tail for the next read.
        while ((b = in.read()) != -1 && b != '\n' && sb.length() < 64) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private static String kindOf(Path file) {
        String name = name(file).toLowerCase(Locale.ROOT);
        // Lowercased first, so the extension match ignores case.
        return name.endsWith(".zip") ? "ZIP" : name.endsWith(".tar") ? "TAR" : name.endsWith(".ab") ? "ANDROID_BACKUP" : null;
    }

    private static String name(Path file) {
        return file.getFileName().toString();
    }
}
