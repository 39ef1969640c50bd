package com.aldatix.parsers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Detects indicators of encrypted data on a file basis using entropy analysis
 * and signature detection.
 * 
 * Key indicators:
 * 1. Shannon Entropy: High entropy (near 8.0) suggests encryption
 * 2. SQLCipher headers: Encrypted SQLite databases
 * 3. Encrypted archives: Password-protected ZIPs, 7z, etc.
 * 4. Known encrypted formats: by extension or OpenSSL "Salted__" header
 * 5. Ransomware patterns: known extensions and ransom note names
 * 
 * Parser ID: crypto-detect
 */
@Component
public class EncryptionDetectionParser implements ArtifactParser {

    private static final int ENTROPY_SAMPLE_SIZE = 4096;
    private static final double HIGH_ENTROPY_THRESHOLD = 7.5; // bits per byte

    @Override
    public String parserId() {
        return "crypto-detect";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Scans files for encryption indicators: high entropy, SQLCipher, encrypted archives, known encrypted formats.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        // Every file is scanned
        for (DiscoveredFileInfo file : context.files()) {
            // Every file counts as attempted and yields exactly one record, either a scan result
            // or an error record.
            attempted++;
            try {
                records.add(checkEncryption(file));
                succeeded++;
            } catch (Exception e) {
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "error");
                data.put("reason", reason);
                records.add(new ParsedArtifact("crypto-detect", data, file.fileId(), "scan", "LOW"));
                warnings.add(file.relPath() + ": scan error (" + reason + ")");
            }
        }

        return new ParseResult(List.copyOf(records), List.copyOf(warnings),
                attempted, succeeded, failed);
    }

    /**
     * Check a single file for encryption indicators.
     */
    private ParsedArtifact checkEncryption(DiscoveredFileInfo file) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());

        List<String> indicators = new ArrayList<>();

        Path abs = file.absPath();
        String magicType = file.magicType();
        // A null path becomes "", so every name-based check misses, but content checks still read
        // the file.
        String relLower = file.relPath() == null ? "" : file.relPath().toLowerCase(Locale.ROOT);

        // 1. Check for SQLCipher in SQLite databases
        if ("DATABASES".equals(magicType) && isSqlCipher(abs)) {
            indicators.add("SQLCIPHER: Encrypted SQLite database (SQLCipher)");
            data.put("sqlcipher", true);
        }

        // 2. Check for encrypted archives
        if ("ARCHIVES".equals(magicType)) {
            String encType = detectEncryptedArchive(abs);
            if (encType != null) {
                indicators.add("ENCRYPTED_ARCHIVE: " + encType);
                data.put("encryptedArchive", encType);
            }
        }

        // 3. Check for known encrypted formats
        String encFormat = detectKnownEncryptedFormat(abs, relLower);
        if (encFormat != null) {
            indicators.add("KNOWN_ENCRYPTED_FORMAT: " + encFormat);
            data.put("knownEncryptedFormat", encFormat);
        }

        // 4. Calculate entropy for suspicious files
        if (indicators.isEmpty() && shouldCheckEntropy(magicType, relLower)) {
            double entropy = calculateEntropy(abs);
            data.put("entropy", entropy);
            
            if (entropy >= HIGH_ENTROPY_THRESHOLD) {
                indicators.add("HIGH_ENTROPY: " + String.format("%.2f", entropy) + " bits/byte (threshold: " + HIGH_ENTROPY_THRESHOLD + ")");
                data.put("highEntropy", true);
            }
        }

        // 5. Check for ransomware signatures (common encrypted file pattern)
        String ransomwarePattern = detectRansomwarePattern(relLower);
        if (ransomwarePattern != null) {
            indicators.add("RANSOMWARE_PATTERN: " + ransomwarePattern);
            data.put("ransomwarePattern", ransomwarePattern);
        }

        data.put("indicators", indicators);
        data.put("indicatorCount", indicators.size());
        data.put("status", indicators.isEmpty() ? "clean" : "encrypted_suspected");

        String confidence = indicators.isEmpty() ? "MEDIUM" : "HIGH";
        return new ParsedArtifact("crypto-detect", data, file.fileId(), "scan", confidence);
    }

    /**
     * Check for SQLCipher encrypted databases.
     * SQLCipher encrypts the whole file, header included, so a file typed DATABASES (by its .db,
     * .sqlite or .sqlite3 name, as its content gave no type) without the plain SQLite header and
     * with random-looking content is taken as SQLCipher. A plain header is also checked for a
     * SQLCipher marker in its first 100 bytes.
     */
    private boolean isSqlCipher(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] header = in.readNBytes(100);
            
            // Check for SQLite header first
            String headerStr = new String(header, StandardCharsets.US_ASCII);
            if (!headerStr.contains("SQLite format 3")) {
                return calculateEntropy(file) >= HIGH_ENTROPY_THRESHOLD;
            }
            
            // Simplified check: a SQLCipher marker in the header text
            return headerStr.contains("SQLCipher") || headerStr.contains("sqlcipher");
        }
    }

    /**
     * Detect encrypted archive formats.
     */
    private String detectEncryptedArchive(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            // Only files classified as ARCHIVES reach here. Prefixes are tried in order and the
            // first match wins.
            byte[] header = in.readNBytes(256);
            String headerStr = new String(header, StandardCharsets.US_ASCII);
            
            // ZIP
            if (startsWith(header, new byte[] { 0x50, 0x4B })) {
                // For simplicity, check for common encrypted ZIP markers
                if (headerStr.contains("WinZipAES") || headerStr.contains("AES")) {
                    return "ZIP_AES";
                }
                // Standard ZIP - could be encrypted, need to inspect more.
                return "ZIP_POSSIBLY_ENCRYPTED";
            }
            
            // RAR 4 (signature byte 6 is 0): the archive header after the 7-byte signature has flag
            // 0x0080 for encrypted headers, and the file header after it flag 0x0004 for an
            // encrypted file. RAR 5 (byte 6 is 1): vint-coded headers after the 8-byte signature,
            // where an encryption header (type 4) encrypts the headers, and a file header (type 2)
            // of an encrypted file has a file encryption record (type 1) in its extra area.
            if (startsWithAscii(header, "Rar!") && header.length > 13) {
                if (header[6] == 0) {
                    int fileHeader = 7 + ((header[13] & 0xFF) << 8 | (header[12] & 0xFF));
                    boolean encrypted = (header[10] & 0x80) != 0
                            || (fileHeader + 3 < header.length && (header[fileHeader + 3] & 0x04) != 0);
                    return encrypted ? "RAR_ENCRYPTED" : null;
                }
                int[] at = {8};
                while (at[0] + 4 < header.length) {
                    at[0] += 4; // header CRC32
                    int end = (int) readVint(header, at);
                    end += at[0];
                    long type = readVint(header, at);
                    long flags = readVint(header, at);
                    int extra = (flags & 0x01) != 0 ? (int) readVint(header, at) : 0;
                    long data = (flags & 0x02) != 0 ? readVint(header, at) : 0;
                    if (type == 4) {
                        return "RAR_ENCRYPTED";
                    }
                    if (type == 2) {
                        for (at[0] = end - extra; at[0] < Math.min(end, header.length); ) {
                            int next = (int) readVint(header, at);
                            next += at[0];
                            if (readVint(header, at) == 1) {
                                return "RAR_ENCRYPTED";
                            }
                            at[0] = next;
                        }
                        return null;
                    }
                    at[0] = (int) (end + data);
                }
                return null;
            }
            
            // 7z
            if (startsWith(header, new byte[] { 0x37, 0x7A, (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C })) {
                return "7Z_POSSIBLY_ENCRYPTED";
            }
            
            // Check for PGP/GPG armor
            if (startsWithAscii(header, "-----BEGIN PGP")) {
                return "PGP_GPG";
            }
            
            return null;
        }
    }

    /**
     * Detect known encrypted container formats.
     */
    private String detectKnownEncryptedFormat(Path file, String relLower) throws Exception {
        // Check extension
        if (relLower.endsWith(".gpg") || relLower.endsWith(".pgp") || relLower.endsWith(".asc")) {
            // Extension checks return before the file is opened. Only unmatched names have their
            // first 16 bytes read.
            return "PGP_GPG";
        }
        if (relLower.endsWith(".enc") || relLower.endsWith(".encrypted")) {
            return "GENERIC_ENCRYPTED";
        }
        if (relLower.endsWith(".aes") || relLower.endsWith(".aes256")) {
            return "AES_ENCRYPTED";
        }
        if (relLower.endsWith(".crypt") || relLower.endsWith(".crypto")) {
            return "CRYPTO_FORMAT";
        }
        if (relLower.endsWith(".locked") || relLower.endsWith(".lock")) {
            return "RANSOMWARE_EXTENSION";
        }
        if (relLower.endsWith(".vault") || relLower.endsWith(".safe")) {
            return "VAULT_FORMAT";
        }

        // Check magic bytes for common tools.
        try (InputStream in = Files.newInputStream(file)) {
            // Fewer than 16 bytes is fine, because startsWith rejects headers shorter than the
            // prefix.
            byte[] header = in.readNBytes(16);
            
            // OpenSSL "Salted__" prefix
            if (header.length >= 8 && startsWithAscii(header, "Salted__")) {
                return "OPENSSL_SALTED";
            }
        }

        return null;
    }

    /**
     * Check if file should be checked for entropy.
     * Avoid checking already-compressed formats.
     */
    private boolean shouldCheckEntropy(String magicType, String relLower) {
        // Skip already-compressed files that naturally have high entropy
        if ("IMAGES".equals(magicType) || "VIDEOS".equals(magicType) || "AUDIO".equals(magicType)) {
            return false;
        }
        if ("ARCHIVES".equals(magicType) || "APPLICATIONS".equals(magicType)) {
            return false;
        }
        // Null and any other magic type fall through to true, so unclassified files are sampled.
        return true;
    }

    /**
     * Calculate Shannon entropy of a file's first N bytes.
     * Returns value in bits per byte (0-8 range).
     * Higher values (>7.5) suggest encryption or compression.
     */
    private double calculateEntropy(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            // Only the first 4096 bytes are scored, so a file whose head is plain text scores on
            // that head alone.
            byte[] sample = in.readNBytes(ENTROPY_SAMPLE_SIZE);
            
            if (sample.length == 0) {
                // An empty file scores 0.0, so it never counts as high entropy.
                return 0.0;
            }

            // Count byte frequencies
            int[] freq = new int[256];
            for (byte b : sample) {
                freq[b & 0xFF]++;
            }

            // Calculate Shannon entropy
            double entropy = 0.0;
            // H = -sum p·log2(p) over the 256 byte values. 4096 identical bytes give 0.0, while
            // each value 16 times gives 8.0, at or above the 7.5 threshold.
            for (int count : freq) {
                if (count > 0) {
                    double p = (double) count / sample.length;
                    entropy -= p * (Math.log(p) / Math.log(2));
                }
            }

            return entropy;
        }
    }

    /**
     * Detect common ransomware encrypted file patterns by extension/filename.
     */
    private String detectRansomwarePattern(String relLower) {
        // Common ransomware extensions
        String[] ransomwareExts = {
                ".locked", ".lock", ".encrypted", ".enc", ".crypt", ".crypto",
                ".ransom", ".ransomware", ".crypted", ".aes", ".aes256",
                ".wcry", ".wncry", ".wncryt", // WannaCry
                ".cerber", ".locky", // Cerber, Locky
                ".zepto", ".thor", ".odin",
                ".zzzzz", ".xyz", ".abc", ".ccc", ".vvv", ".xtbl", ".ytbl", ".dtbl",
                ".cry", ".crjoker", ".crysis", ".dharma", ".brrr"
        };

        // The first match in array order wins. ".locked" precedes ".lock", so the longer label is
        // reported. Matching is against the whole lowercased path.
        for (String ext : ransomwareExts) {
            if (relLower.endsWith(ext)) {
                return "Extension: " + ext;
            }
        }

        // Common ransomware filename patterns
        String[] noteNames = {
                "readme", "read_me", "help", "help_me", "decrypt", "decrypt_me",
                "recover", "recover_files", "restore", "restore_files",
                "how_to_decrypt", "how_to_recover", "your_files", "your_data"
        };

        for (String note : noteNames) {
            // The note name may appear anywhere in the path, directory names included, but only
            // .txt, .html and .hta files qualify. For example, "restore/x.txt" matches "restore".
            if (relLower.contains(note) && (relLower.endsWith(".txt") || relLower.endsWith(".html") || relLower.endsWith(".hta"))) {
                return "Ransom note: " + note;
            }
        }

        return null;
    }

    // Helper methods

    /** A RAR 5 vint: 7 bits a byte, low bits first, while the top bit is set; advances at[0]. */
    private long readVint(byte[] bytes, int[] at) {
        long value = 0;
        for (int shift = 0; at[0] < bytes.length && shift < 64; shift += 7) {
            int b = bytes[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    private boolean startsWith(byte[] header, byte[] prefix) {
        // Short headers from small or empty files never match rather than indexing past the end.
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

    private boolean startsWithAscii(byte[] header, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return startsWith(header, bytes);
    }
}
