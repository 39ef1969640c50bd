/*
 * Serves a folder picker: it lists one directory level, checks whether a path can be used as a
 * writable output folder, and totals the size of a file tree. Each public entry point except roots
 * passes its raw string through normalize first, so relative input is resolved against the process
 * working directory before any check runs. browse and estimateSize report bad input by throwing
 * IOException, while validate never throws and encodes every failure in its result instead. browse
 * calls roots on every request, so each listing carries the current set of roots.
 */
package com.aldatix.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Browses the local filesystem so an analyst can pick a destination folder.
 * Read-mostly: it never reads file contents, and clamps any single listing to
 * {@link #MAX_ENTRIES} entries so a vast directory can't exhaust memory.
 */
@Service
public class FilesystemService {

    private static final Logger logger = LoggerFactory.getLogger(FilesystemService.class);

    /** Hard cap on entries returned per listing so a pathological directory can't OOM us. */
    private static final int MAX_ENTRIES = 500;

    /**
     * Both fields are absolute path strings; name is only the last path segment.
     */
    public record DirectoryEntry(String name, String path) {}

    /**
     * sizeBytes is -1 when the size lookup failed but the file itself could still be listed.
     */
    public record FileEntry(String name, String path, long sizeBytes) {}

    /**
     * parentPath is null when currentPath is a filesystem root; truncated is true when the listing
     * stopped at MAX_ENTRIES.
     */
    public record BrowseResult(
            String currentPath,
            String parentPath,
            List<String> roots,
            List<DirectoryEntry> directories,
            List<FileEntry> files,
            boolean truncated) {}

    /**
     * status is one of INVALID, MISSING, NOT_A_DIRECTORY, READ_ONLY or READY; freeBytes stays -1
     * unless the directory is writable and its file store could be queried.
     */
    public record PathValidation(
            String normalizedPath,
            boolean exists,
            boolean isDirectory,
            boolean writable,
            long freeBytes,
            String status,
            String message) {}

    /**
     * Returns the filesystem roots this server can currently see. We also surface the
     * user's home directory so the picker always has a sensible starting point.
     */
    public List<String> roots() {
        List<String> roots = new ArrayList<>();
        // Root strings come from the default filesystem, such as "/" on Unix or each drive letter
        // on Windows.
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            roots.add(root.toAbsolutePath().toString());
        }
        String home = System.getProperty("user.home");
        // The raw property value is compared against the root strings, so a home directory equal
        // to a root is not listed twice.
        if (home != null && !roots.contains(home)) {
            roots.add(Paths.get(home).toAbsolutePath().toString());
        }
        return roots;
    }

    /**
     * Lists the directories and files directly under {@code rawPath}. Hidden entries
     * are excluded.
     */
    public BrowseResult browse(String rawPath) throws IOException {
        // normalize throws for null or blank input, so no empty path reaches Files.list.
        Path current = normalize(rawPath);
        if (!Files.isDirectory(current)) {
            throw new IOException("Not a directory: " + rawPath);
        }
        List<DirectoryEntry> directories = new ArrayList<>();
        List<FileEntry> files = new ArrayList<>();
        boolean truncated = false;
        // Files.list holds an open directory handle, so the stream is closed by try-with-resources
        // even when the loop breaks early.
        try (Stream<Path> stream = Files.list(current)) {
            // Iterating the stream lazily means that break stops reading the directory, instead of
            // materialising every child first.
            for (Path child : (Iterable<Path>) stream::iterator) {
                // The cap is checked before the next child is inspected, so at most 500 entries
                // are kept; truncated becomes true whenever a 501st child exists, even if that
                // child would have been skipped as hidden.
                if (directories.size() + files.size() >= MAX_ENTRIES) {
                    truncated = true;
                    break;
                }
                try {
                    // Skip hidden files and directories.
                    if (Files.isHidden(child)) {
                        continue;
                    }
                    // Children that are neither directories nor regular files, such as broken
                    // links or device files, are dropped without any log entry.
                    if (Files.isDirectory(child)) {
                        directories.add(new DirectoryEntry(
                                child.getFileName().toString(),
                                child.toAbsolutePath().toString()));
                    } else if (Files.isRegularFile(child)) {
                        long size;
                        try {
                            size = Files.size(child);
                        } catch (IOException ioe) {
                            size = -1L;
                        }
                        files.add(new FileEntry(
                                child.getFileName().toString(),
                                child.toAbsolutePath().toString(),
                                size));
                    }
                } catch (IOException perEntry) {
                    // A failure on one child skips only that child, and the listing continues with
                    // the next one.
                    logger.debug("Skipping unreadable entry {}: {}", child, perEntry.getMessage());
                }
            }
        }
        // Sorting happens after the cap, so a truncated listing holds the first 500 children in
        // directory order, sorted, and not the alphabetically first 500.
        directories.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        files.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

        Path parent = current.getParent();
        return new BrowseResult(
                current.toString(),
                parent == null ? null : parent.toString(),
                roots(),
                directories,
                files,
                truncated);
    }

    /**
     * Validates an output-path value: checks that the directory exists, is a
     * directory, is writable by this server, and reports how much free space
     * remains on its filesystem.
     */
    public PathValidation validate(String rawPath) {
        // A blank path is reported as INVALID without calling normalize, so the method never
        // throws for it.
        if (rawPath == null || rawPath.isBlank()) {
            return new PathValidation(rawPath, false, false, false, -1L, "INVALID", "Empty path.");
        }
        Path path;
        try {
            // Catching Exception also covers the unchecked InvalidPathException that Paths.get
            // throws for malformed strings.
            path = normalize(rawPath);
        } catch (Exception ex) {
            return new PathValidation(rawPath, false, false, false, -1L, "INVALID",
                    "Unusable path: " + ex.getMessage());
        }
        // Each flag requires the one before it, so the status chain below reports the first check
        // that failed.
        boolean exists = Files.exists(path);
        boolean directory = exists && Files.isDirectory(path);
        boolean writable = directory && Files.isWritable(path);
        long freeBytes = -1L;
        if (writable) {
            try {
                FileStore store = Files.getFileStore(path);
                // Usable space is the part of the store this JVM can write to, which may be less
                // than the total free space.
                freeBytes = store.getUsableSpace();
            } catch (IOException ex) {
                logger.debug("Unable to read free space for {}: {}", path, ex.getMessage());
            }
        }
        String status;
        String message;
        if (!exists) {
            status = "MISSING";
            message = "Directory does not exist.";
        } else if (!directory) {
            status = "NOT_A_DIRECTORY";
            message = "Path is not a directory.";
        } else if (!writable) {
            status = "READ_ONLY";
            message = "Directory is not writable.";
        } else {
            status = "READY";
            message = "Writable destination.";
        }
        return new PathValidation(path.toString(), exists, directory, writable, freeBytes, status, message);
    }

    /**
     * Quick size estimate for a filesystem path. Walks the tree up to a hard limit
     * and returns partial totals if exceeded.
     */
    public SizeEstimate estimateSize(String rawPath) throws IOException {
        Path root = normalize(rawPath);
        if (!Files.exists(root)) {
            throw new IOException("Path does not exist: " + rawPath);
        }
        if (!Files.isDirectory(root)) {
            // A single file is reported as its own size with a count of 1 and is never truncated.
            return new SizeEstimate(Files.size(root), 1L, false);
        }
        long bytes = 0L;
        long files = 0L;
        boolean truncated = false;
        try (Stream<Path> walk = Files.walk(root)) {
            // hasNext and next are called explicitly so that an UncheckedIOException from an
            // unreadable folder can be caught per step.
            Iterator<Path> paths = walk.iterator();
            while (true) {
                Path path;
                try {
                    if (!paths.hasNext()) {
                        break;
                    }
                    path = paths.next();
                } catch (UncheckedIOException unreadable) {
                    // A folder that cannot be opened is skipped; the walk goes on after it.
                    continue;
                }
                // The interrupt flag is checked once per visited path, which lets a cancelled
                // caller stop a long walk.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Size estimate interrupted.");
                }
                if (Files.isRegularFile(path)) {
                    files++;
                    // The count is raised before the limit check, so on the 50,001st file the loop
                    // breaks without adding that file's size: files reports 50,001 while bytes is
                    // the sum of the first 50,000.
                    if (files > MAX_SIZED_FILES) {
                        truncated = true;
                        break;
                    }
                    try {
                        bytes += Files.size(path);
                    } catch (IOException ioe) {
                        logger.debug("Skipping unreadable file {}: {}", path, ioe.getMessage());
                    }
                }
            }
        }
        return new SizeEstimate(bytes, files, truncated);
    }

    public record SizeEstimate(long bytes, long files, boolean truncated) {}

    /**
     * This is the file-count limit that sets truncated in estimateSize; directories do not count
     * toward it.
     */
    private static final int MAX_SIZED_FILES = 50_000;

    private Path normalize(String rawPath) throws IOException {
        if (rawPath == null || rawPath.isBlank()) {
            throw new IOException("Empty path.");
        }
        // The path is made absolute against the working directory and its dot segments are
        // collapsed, so "a/../b" run from /srv becomes /srv/b.
        Path normalized = Paths.get(rawPath).toAbsolutePath().normalize();
        if (!normalized.isAbsolute()) {
            throw new IOException("Path must be absolute: " + rawPath);
        }
        return normalized;
    }
}
