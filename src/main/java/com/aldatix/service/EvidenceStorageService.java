/*
 * Lays out evidence on disk as {root}/cases/{case}/evidence/{evidence}, with original, metadata,
 * hashes, logs and derived folders plus per-session staging folders. It moves a finished staging
 * folder into its final place. Every public path method has one form using the configured root and
 * one taking an explicit root, and baseFor chooses that root from an optional override. A session
 * writes into stagingDirectory; commitStaged then replaces whatever sits at the final location and
 * marks the moved files read-only. The class also reports usable space and gives a destination
 * preview that flags existing files and VERIFIED items.
 */
package com.aldatix.service;

import com.aldatix.config.ForensicProperties;
import com.aldatix.dto.DestinationPreviewDto;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EvidenceStorageService {

    private static final Logger logger = LoggerFactory.getLogger(EvidenceStorageService.class);

    /**
     * Read again on every call through getBasePath, so this service does not cache the root.
     */
    private final ForensicProperties properties;

    public EvidenceStorageService(ForensicProperties properties) {
        this.properties = properties;
    }

    /** Platform default repository root. */
    public Path getBasePath() {
        // A relative setting is resolved against the process working directory, and normalize
        // folds away "." and ".." segments.
        return Paths.get(properties.getEvidence().getBasePath()).toAbsolutePath().normalize();
    }

    /**
     * The storage root used for one acquisition: the given override if it is not blank,
     * otherwise the configured repository root.
     */
    public Path baseFor(String destinationRootOverride) {
        // A blank override such as "   " counts as absent and falls back to the configured root.
        if (destinationRootOverride != null && !destinationRootOverride.isBlank()) {
            return Paths.get(destinationRootOverride).toAbsolutePath().normalize();
        }
        return getBasePath();
    }

    /** {root}/cases/{caseNumber} */
    public Path resolveCasePath(String caseNumber) {
        return resolveCasePath(caseNumber, getBasePath());
    }

    public Path resolveCasePath(String caseNumber, Path baseRoot) {
        // The case number is sanitized so it stays one path segment; for example, "A/B 1" becomes
        // "A_B_1".
        return baseRoot.resolve("cases").resolve(sanitize(caseNumber));
    }

    /** {root}/cases/{caseNumber}/evidence/{evidenceNumber} */
    public Path resolveEvidencePath(String caseNumber, String evidenceNumber) {
        return resolveEvidencePath(caseNumber, evidenceNumber, getBasePath());
    }

    public Path resolveEvidencePath(String caseNumber, String evidenceNumber, Path baseRoot) {
        // Both numbers pass through sanitize, so neither can climb out of the case folder.
        return resolveCasePath(caseNumber, baseRoot).resolve("evidence").resolve(sanitize(evidenceNumber));
    }

    /**
     * Create the canonical per-evidence layout:
     * original/, metadata/, hashes/, logs/, derived/.
     */
    public Path prepareEvidenceLayout(String caseNumber, String evidenceNumber) throws IOException {
        return prepareEvidenceLayout(caseNumber, evidenceNumber, getBasePath());
    }

    /**
     * createDirectories also makes missing parents and does nothing for folders that already
     * exist, so repeated calls are harmless. A failure part way through leaves the folders made so
     * far.
     */
    public Path prepareEvidenceLayout(String caseNumber, String evidenceNumber, Path baseRoot) throws IOException {
        Path evidenceRoot = resolveEvidencePath(caseNumber, evidenceNumber, baseRoot);
        Files.createDirectories(evidenceRoot.resolve("original"));
        Files.createDirectories(evidenceRoot.resolve("metadata"));
        Files.createDirectories(evidenceRoot.resolve("hashes"));
        Files.createDirectories(evidenceRoot.resolve("logs"));
        Files.createDirectories(evidenceRoot.resolve("derived"));
        return evidenceRoot;
    }

    /** Returns (creating if needed) the original/ directory for the evidence item. */
    public Path originalDirectory(String caseNumber, String evidenceNumber) throws IOException {
        return originalDirectory(caseNumber, evidenceNumber, getBasePath());
    }

    public Path originalDirectory(String caseNumber, String evidenceNumber, Path baseRoot) throws IOException {
        // Builds the whole per-evidence layout, not only original/, before returning that folder.
        return prepareEvidenceLayout(caseNumber, evidenceNumber, baseRoot).resolve("original");
    }

    /** Staging directory (created if needed) for a single acquisition session. */
    public Path stagingDirectory(String caseNumber, String evidenceNumber, Long sessionId) throws IOException {
        return stagingDirectory(caseNumber, evidenceNumber, sessionId, getBasePath());
    }

    public Path stagingDirectory(String caseNumber, String evidenceNumber, Long sessionId, Path baseRoot) throws IOException {
        // Staging sits under staging/session-<id> beside the layout folders, but this method does
        // not create those folders. The id is not sanitized, and a null id gives session-null.
        Path staging = resolveEvidencePath(caseNumber, evidenceNumber, baseRoot)
                .resolve("staging").resolve("session-" + sessionId);
        Files.createDirectories(staging);
        return staging;
    }

    public Path metadataDirectory(String caseNumber, String evidenceNumber) throws IOException {
        return metadataDirectory(caseNumber, evidenceNumber, getBasePath());
    }

    public Path metadataDirectory(String caseNumber, String evidenceNumber, Path baseRoot) throws IOException {
        Path metadata = prepareEvidenceLayout(caseNumber, evidenceNumber, baseRoot).resolve("metadata");
        Files.createDirectories(metadata);
        return metadata;
    }

    /**
     * Move a staging directory to its final location. Any existing output at the final
     * location is removed first; the committed files are then marked read-only.
     */
    public Path commitStaged(Path staged, Path finalLocation) throws IOException {
        // Deleting first matters because Files.move with REPLACE_EXISTING cannot replace a
        // non-empty directory. The steps are not atomic: if the move fails after the delete, the
        // earlier output is already gone.
        if (finalLocationExists(finalLocation)) {
            deleteRecursively(finalLocation);
        }
        if (finalLocation.getParent() != null) {
            Files.createDirectories(finalLocation.getParent());
        }
        // Moving a non-empty directory works only where it can be done as a rename, so the staged
        // folder and the final location need to share a file store.
        Files.move(staged, finalLocation, StandardCopyOption.REPLACE_EXISTING);
        // Soft read-only marker on the committed files.
        makeReadOnlyRecursively(finalLocation);
        return finalLocation;
    }

    private boolean finalLocationExists(Path path) {
        return Files.exists(path);
    }

    private void deleteRecursively(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts each child before its parent, so each folder is empty by the time
            // it is deleted. setWritable undoes the read-only marks left by an earlier commit. The
            // first failure is logged and rethrown, leaving the tree partly deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    path.toFile().setWritable(true);
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    logger.warn("Unable to remove previous output {}: {}", path, e.getMessage());
                    throw e;
                }
            }
        }
    }

    private void makeReadOnlyRecursively(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            walk.forEach(path -> {
                // Only regular files are marked, so folders stay writable and deleteRecursively
                // can later empty them. A walk failure is logged but not rethrown, so a commit
                // still returns its path.
                if (!Files.isDirectory(path)) {
                    path.toFile().setReadOnly();
                }
            });
        } catch (IOException e) {
            logger.warn("Unable to set read-only flags under {}: {}", root, e.getMessage());
        }
    }

    /** Usable bytes at the configured repository root, or -1 if it cannot be queried. */
    public long getUsableSpaceBytes() {
        return usableSpaceOf(getBasePath());
    }

    private long usableSpaceOf(Path base) {
        try {
            // The root is created if missing because getFileStore needs an existing path, so even
            // a preview can create it. A return of -1 signals that the space could not be read.
            Files.createDirectories(base);
            FileStore store = Files.getFileStore(base);
            return store.getUsableSpace();
        } catch (IOException e) {
            logger.warn("Unable to determine free space: {}", e.getMessage());
            return -1L;
        }
    }

    public void ensureBasePath() throws IOException {
        // Creates the configured root and any missing parents; folders that already exist are left
        // as they are.
        Files.createDirectories(getBasePath());
    }

    /**
     * Read-only inspection of the destination: expected folder, free space, and whether
     * the folder already contains evidence from an earlier run.
     */
    public DestinationPreviewDto previewDestination(String caseNumber, String evidenceNumber,
                                                    String integrityStatus) throws IOException {
        return previewDestination(caseNumber, evidenceNumber, integrityStatus, getBasePath());
    }

    public DestinationPreviewDto previewDestination(String caseNumber, String evidenceNumber,
                                                    String integrityStatus, Path baseRoot) throws IOException {
        // Only inspects original/ and creates nothing under the evidence path.
        Path original = resolveEvidencePath(caseNumber, evidenceNumber, baseRoot).resolve("original");
        boolean occupied = false;
        if (Files.isDirectory(original)) {
            try (Stream<Path> walk = Files.walk(original)) {
                // Empty subfolders do not count; only a regular file somewhere below original/
                // marks the destination as occupied.
                occupied = walk.anyMatch(Files::isRegularFile);
            }
        }
        long freeBytes = usableSpaceOf(baseRoot);
        // The thresholds work as follows: -1 gives UNAVAILABLE, and anything under 1 GiB
        // (1,073,741,824 bytes) gives LOW. So 500 MiB is LOW and 2 GiB is OK.
        String storageStatus = freeBytes < 0 ? "UNAVAILABLE"
                : freeBytes < 1024L * 1024L * 1024L ? "LOW" : "OK";
        // A VERIFIED item is immutable and blocks writing to this destination.
        boolean blocked = "VERIFIED".equalsIgnoreCase(integrityStatus);
        // Blocking depends only on the integrity status, matched case-insensitively, and not on
        // whether files were found.
        return DestinationPreviewDto.builder()
                .caseNumber(caseNumber)
                .evidenceNumber(evidenceNumber)
                .repoRoot(baseRoot.toString())
                .destinationPath(original.toString())
                .alreadyContainsEvidence(occupied)
                .existingIntegrityStatus(integrityStatus)
                .blocked(blocked)
                .blockedReason(blocked
                        ? "Evidence is already VERIFIED and immutable. Register a new evidence item "
                          + "instead of overwriting it."
                        : null)
                .freeBytes(freeBytes)
                .storageStatus(storageStatus)
                .build();
    }

    private String sanitize(String value) {
        // Null and blank values all map to UNKNOWN, so they share one folder.
        if (value == null || value.isBlank()) {
            return "UNKNOWN";
        }
        // Each disallowed character becomes one underscore; for example, "../x" becomes ".._x",
        // which is an ordinary name.
        String cleaned = value.replaceAll("[^A-Za-z0-9._-]", "_");
        // A value made only of one or two dots would still mean the current or parent folder, so
        // its dots become underscores.
        if (cleaned.equals(".") || cleaned.equals("..")) {
            return cleaned.replace('.', '_');
        }
        return cleaned;
    }
}
