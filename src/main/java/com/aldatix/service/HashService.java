/*
 * Computes SHA-256 digests as lowercase hex for single files, byte arrays and whole directory
 * trees, and checks values against expected hashes. Files are streamed in 64 KiB chunks. A
 * directory is hashed by building a sorted text manifest of each regular file's relative name and
 * file hash, then hashing that manifest, so the single-file method is reused for every entry.
 * Verification picks the file or directory form from what the path is and compares hex
 * case-insensitively. A new MessageDigest is created per call because digest instances are not
 * thread-safe; the service itself holds no mutable state.
 */
package com.aldatix.service;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class HashService {

    public static final String SHA256 = "SHA-256";

    /**
     * Size of both the stream's buffer and each read chunk, so memory use stays constant however
     * large the file is.
     */
    private static final int BUFFER_SIZE = 65536;

    public String calculateSha256(Path path) throws IOException, NoSuchAlgorithmException {
        if (path == null) {
            throw new IOException("No path supplied for hashing.");
        }
        // Existence and directory checks come first so callers get a descriptive IOException
        // naming the path.
        if (!Files.exists(path)) {
            throw new IOException("File does not exist: " + path);
        }
        if (Files.isDirectory(path)) {
            throw new IOException("Path is a directory, use calculateDirectorySha256: " + path);
        }

        MessageDigest digest = MessageDigest.getInstance(SHA256);
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path), BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns the count actually filled, which can be less than the buffer size at
            // the end of the file; only that many bytes are fed to the digest.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * SHA-256 over a deterministic manifest of every regular file in a directory tree.
     * Entries are hashed as "relative/path:sha256" and sorted so the result is
     * stable across different traversal orders.
     */
    public String calculateDirectorySha256(Path directory)
            throws IOException, NoSuchAlgorithmException {
        return calculateDirectorySha256(directory, UnaryOperator.identity());
    }

    /**
     * Same deterministic manifest as {@link #calculateDirectorySha256(Path)}, but the
     * logical entry names in the manifest are passed through {@code nameMapper}
     * before hashing, so the hash can be independent of physical file names.
     */
    public String calculateDirectorySha256(Path directory, UnaryOperator<String> nameMapper)
            throws IOException, NoSuchAlgorithmException {
        // A null or non-directory path is rejected up front; for a null path the message reads
        // "Not a directory: null".
        if (directory == null || !Files.isDirectory(directory)) {
            throw new IOException("Not a directory: " + directory);
        }

        List<String> lines;
        try (Stream<Path> walk = Files.walk(directory)) {
            lines = walk.filter(Files::isRegularFile)
                    .map(path -> {
                        try {
                            // Relative names use forward slashes on every platform, so the same
                            // tree hashes the same on Windows and Unix-like systems.
                            String relative = directory.relativize(path)
                                    .toString().replace('\\', '/');
                            String logicalName = nameMapper.apply(relative);
                            // Only regular files become lines, so empty subdirectories do not
                            // change the hash. Example line: "docs/a.txt:" followed by that file's
                            // 64-character hex digest.
                            return logicalName + ":" + calculateSha256(path);
                        } catch (IOException | NoSuchAlgorithmException e) {
                            // Checked exceptions cannot leave a stream lambda, so they are wrapped
                            // in IllegalStateException here and turned back into an IOException
                            // below.
                            throw new IllegalStateException(
                                    "Unable to hash " + path + ": " + e.getMessage(), e);
                        }
                    })
                    .sorted(Comparator.naturalOrder())
                    .toList();
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage(), e);
        }

        // A tree with no regular files has no manifest and is treated as an error rather than
        // hashed as empty input.
        if (lines.isEmpty()) {
            throw new IOException("Directory contains no files to hash: " + directory);
        }

        MessageDigest digest = MessageDigest.getInstance(SHA256);
        // Lines are joined with newlines, with no trailing newline, and encoded as UTF-8; any
        // change to this format changes every directory hash.
        byte[] manifest = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        return toHex(digest.digest(manifest));
    }

    public String calculateSha256ForBytes(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(SHA256);
        return toHex(digest.digest(data));
    }

    public boolean verifySha256(Path path, String expectedHash)
            throws IOException, NoSuchAlgorithmException {
        // A null or blank expected value returns false without reading the path.
        if (expectedHash == null || expectedHash.isBlank()) {
            return false;
        }
        String actual = Files.isDirectory(path)
                ? calculateDirectorySha256(path)
                : calculateSha256(path);
        // Surrounding whitespace and letter case in the expected hash are ignored.
        return actual.equalsIgnoreCase(expectedHash.trim());
    }

    public boolean isValidSha256(String value) {
        // Accepts exactly 64 hex digits in either case; it says nothing about whether any file has
        // that hash.
        return value != null && value.matches("(?i)^[0-9a-f]{64}$");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Emits the high four bits, then the low four bits, of each byte as lowercase hex. The
            // mask undoes sign extension, so byte -85 (0xAB) becomes 'a' then 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
