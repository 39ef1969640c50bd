package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionSession;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds an export ZIP for an acquisition session.
 *
 * Package layout:
 * <pre>
 *   &lt;caseNumber&gt;_&lt;evidenceNumber&gt;_session&lt;N&gt;.zip
 *   ├── manifest.json        package manifest built from the acquisition
 *   │                        manifest plus per-file size and SHA-256
 *   ├── &lt;acquisition manifest file name&gt;   the acquisition manifest verbatim
 *   └── content/             the staged files
 * </pre>
 *
 * Guarantees:
 *  - Every packaged file's SHA-256 is recorded AND re-read from the finished
 *    ZIP before publishing; any mismatch aborts packaging.
 *  - Entries are written from validated relative paths under content/ (Zip-Slip
 *    rejected); absolute paths, ".." segments, and null bytes never reach the
 *    archive namespace.
 *  - Case-insensitive name collisions are deterministically renamed
 *    " (2)", " (3)", … and the renames are recorded in the manifest.
 *  - Symlinks encountered during the staging walk are NOT followed and are
 *    logged as skipped.
 *  - The ZIP is written to a temp name in the metadata dir and atomically
 *    renamed into place where supported; a "…zip.sha256" line is published alongside.
 *  - Existing packages are never overwritten. Failed attempts leave only their
 *    result sidecar.
 */
@Service
public class EvidencePackagerService {

    private static final Logger logger = LoggerFactory.getLogger(EvidencePackagerService.class);

    /** Fail closed when the destination's usable space cannot cover the package
     *  plus this headroom. */
    private static final long HEADROOM_BYTES = 64L * 1024L * 1024L;

    private static final int BUFFER_BYTES = 256 * 1024;

    private final HashService hashService;
    private final ObjectMapper objectMapper;
    private final AcquisitionManifestService manifestService;

    public EvidencePackagerService(HashService hashService,
                                   ObjectMapper objectMapper,
                                   AcquisitionManifestService manifestService) {
        this.hashService = hashService;
        this.objectMapper = objectMapper;
        this.manifestService = manifestService;
    }

    /** Outcome of one packaging attempt (success and failure are both reported). */
    public record PackageResult(
            boolean ok,
            String zipName,
            String zipSha256,
            int entryCount,
            long bytes,
            List<String> renamed,
            List<String> skipped,
            String failureReason
    ) {}

    /**
     * Package one session. Every failure mode returns a PackageResult with
     * ok=false so callers can audit and continue. A result sidecar
     * (package-result-&lt;sessionId&gt;.json) is written to the metadata dir
     * for both outcomes; a failure never replaces the sidecar of a success.
     */
    public PackageResult packageSession(AcquisitionSession session,
                                        Path stagingDir,
                                        Path acquisitionManifestPath,
                                        Path metadataDir) {
        long sessionId = session.getAcquisitionId() == null ? -1L : session.getAcquisitionId();
        try {
            return packageInner(session, stagingDir, acquisitionManifestPath, metadataDir);
        } catch (PackageFailure pf) {
            return finishWithFailure(sessionId, metadataDir, pf.getMessage());
        } catch (Exception ex) {
            return finishWithFailure(sessionId, metadataDir,
                    "unexpected packaging error: " + safeMessage(ex));
        }
    }

    private PackageResult packageInner(AcquisitionSession session,
                                       Path stagingDir,
                                       Path acquisitionManifestPath,
                                       Path metadataDir) throws Exception {
        long sessionId = session.getAcquisitionId() == null ? -1L : session.getAcquisitionId();

        if (stagingDir == null || !Files.isDirectory(stagingDir)) {
            throw new PackageFailure("staging directory is missing: " + stagingDir);
        }
        if (acquisitionManifestPath == null || !Files.isRegularFile(acquisitionManifestPath)) {
            throw new PackageFailure("acquisition manifest is missing: " + acquisitionManifestPath);
        }

        Files.createDirectories(metadataDir);
        String zipName = zipNameFor(session);
        Path target = metadataDir.resolve(zipName);
        if (Files.exists(target)) {
            // Never clobber an existing package.
            throw new PackageFailure("package already exists and will not be overwritten: " + zipName);
        }

        // Parse the manifest that the package manifest is built from.
        final JsonNode manifestCopy;
        try {
            manifestCopy = objectMapper.readTree(Files.readString(acquisitionManifestPath, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new PackageFailure("acquisition manifest is unreadable: " + safeMessage(ex));
        }

        // ---- deterministic walk + collision renames + symlink skipping ----
        List<String> renamed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<StagedFile> staged = collect(stagingDir, renamed, skipped);

        // ---- insufficient-disk precheck (fail closed, nothing written) ----
        long stagedBytes = staged.stream().mapToLong(StagedFile::size).sum();
        long usable = usableSpace(metadataDir);
        if (usable < stagedBytes + HEADROOM_BYTES) {
            throw new PackageFailure("insufficient disk space: need "
                    + (stagedBytes + HEADROOM_BYTES) + " bytes, have " + usable);
        }

        // ---- write to a temp file in the metadata dir, then rename ----
        Map<String, String> entryHashes = new LinkedHashMap<>(); // entryName -> sha256
        Path temp = metadataDir.resolve(zipName + ".tmp-" + System.nanoTime() + ".zip");
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temp, StandardOpenOption.CREATE_NEW));
             ZipOutputStream zip = new ZipOutputStream(out)) {

            for (StagedFile sf : staged) {
                String hash;
                try {
                    hash = hashService.calculateSha256(sf.absolute());
                } catch (Exception ex) {
                    throw new PackageFailure("cannot hash staged file " + sf.absolute() + ": " + safeMessage(ex));
                }
                entryHashes.put(sf.entryName(), hash);

                ZipEntry entry = new ZipEntry(sf.entryName());
                entry.setTime(sf.mtime());
                zip.putNextEntry(entry);
                try (InputStream in = Files.newInputStream(sf.absolute())) {
                    in.transferTo(zip);
                } catch (Exception ex) {
                    throw new PackageFailure("cannot read staged file " + sf.absolute() + ": " + safeMessage(ex));
                }
                zip.closeEntry();
            }

            // Build the package manifest from the entries just hashed; it is
            // written into the archive before finish().
            String packageManifest;
            try {
                List<AcquisitionManifestService.PackageFileEntry> pkgEntries = new ArrayList<>();
                for (StagedFile sf : staged) {
                    pkgEntries.add(new AcquisitionManifestService.PackageFileEntry(
                            sf.entryName(), sf.size(), entryHashes.get(sf.entryName())));
                }
                packageManifest = manifestService.buildPackageManifestJson(
                        manifestCopy, pkgEntries, List.copyOf(renamed));
            } catch (Exception ex) {
                deleteQuietly(temp);
                throw new PackageFailure("package manifest build failed: " + safeMessage(ex));
            }
            writeTextEntry(zip, "manifest.json", packageManifest.getBytes(StandardCharsets.UTF_8));
            writeTextEntry(zip, acquisitionManifestPath.getFileName().toString(),
                    Files.readAllBytes(acquisitionManifestPath));
            zip.finish();
        } catch (PackageFailure pf) {
            deleteQuietly(temp);
            throw pf;
        } catch (Exception ex) {
            deleteQuietly(temp);
            throw new PackageFailure("archive write failed: " + safeMessage(ex));
        }

        // ---- re-read the finished zip to validate every entry, then hash it ----
        String validation = validate(temp, entryHashes);
        if (validation != null) {
            deleteQuietly(temp);
            throw new PackageFailure("archive validation failed: " + validation);
        }

        String zipSha256;
        try {
            zipSha256 = hashService.calculateSha256(temp);
        } catch (Exception ex) {
            deleteQuietly(temp);
            throw new PackageFailure("archive hashing failed: " + safeMessage(ex));
        }

        try {
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target);
            }
        } catch (Exception ex) {
            deleteQuietly(temp);
            throw new PackageFailure("archive publish failed: " + safeMessage(ex));
        }
        // The hash of the published zip lives BESIDE it ("<zipName>.sha256"),
        // not embedded inside it.
        Files.writeString(metadataDir.resolve(zipName + ".sha256"),
                zipSha256 + "  " + zipName + "\n", StandardCharsets.UTF_8);

        String validationDetail = "re-read " + entryHashes.size()
                + " entries; all hashes match"
                + (renamed.isEmpty() ? "" : "; renamed " + renamed.size() + " colliding entries")
                + (skipped.isEmpty() ? "" : "; skipped " + skipped.size() + " non-regular entries");

        PackageResult result = new PackageResult(true, zipName, zipSha256, entryHashes.size(),
                stagedBytes, List.copyOf(renamed), List.copyOf(skipped), null);
        writeResultSidecar(sessionId, metadataDir, result, validationDetail);
        logger.info("Packaged session {} as {} sha256={} entries={}", sessionId, zipName, zipSha256, entryHashes.size());
        return result;
    }

    // ------------------------------------------------------------------
    //  Staging walk and entry naming
    // ------------------------------------------------------------------

    /** A regular staged file with its validated, collision-free entry name. */
    private record StagedFile(Path absolute, String entryName, long size, long mtime) {}

    private static final class PackageFailure extends Exception {
        PackageFailure(String msg) { super(msg); }
    }

    private List<StagedFile> collect(Path stagingDir, List<String> renamed, List<String> skipped) throws PackageFailure {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(stagingDir)) {
            files = walk.filter(p -> Files.isSymbolicLink(p) || Files.isRegularFile(p)).sorted().toList();
        } catch (Exception ex) {
            throw new PackageFailure("staging walk failed: " + safeMessage(ex));
        }

        // Partition first (symlinks skipped), so entry-name collision renaming is
        // a pure function of the packaged set and independent of how many
        // symlinks the walk happened to encounter.
        List<String> rels = new ArrayList<>();
        List<Path> regulars = new ArrayList<>();
        for (Path p : files) {
            if (Files.isSymbolicLink(p)) {
                skipped.add(stagingDir.relativize(p).toString().replace('\\', '/') + " (symlink; not followed)");
                continue;
            }
            rels.add(stagingDir.relativize(p).toString().replace('\\', '/'));
            regulars.add(p);
        }
        List<String> finals = assignEntryNames(rels, renamed);

        List<StagedFile> staged = new ArrayList<>();
        for (int i = 0; i < regulars.size(); i++) {
            Path p = regulars.get(i);
            long size;
            long mtime;
            try {
                size = Files.size(p);
                mtime = Files.getLastModifiedTime(p).toMillis();
            } catch (Exception ex) {
                throw new PackageFailure("cannot stat staged file " + p + ": " + safeMessage(ex));
            }
            staged.add(new StagedFile(p, finals.get(i), size, mtime));
        }
        return staged;
    }

    /**
     * Assign collision-free entry names for a list of staged relative paths,
     * appending " (2)", " (3)", … before the extension when a name collides
     * case-insensitively. Pure and order-stable so packaging is deterministic
     * for a given input order.
     *
     * @param rels    staged relative paths (forward slashes), POST-symlink-skip,
     *                in deterministic walk order
     * @param renamed out-param receiving one "&lt;original&gt; -> &lt;renamed&gt;" line per rename
     * @return the final entry name for each input, in input order
     */
    static List<String> assignEntryNames(List<String> rels, List<String> renamed) throws PackageFailure {
        List<String> finals = new ArrayList<>();
        TreeSet<String> seenLower = new TreeSet<>();
        for (String rel : rels) {
            String base = sanitizeEntryName(rel);
            String entryName = CONTENT_PREFIX + base;
            String lower = entryName.toLowerCase(Locale.ROOT);
            if (!seenLower.add(lower)) {
                entryName = collisionName(entryName, seenLower);
                renamed.add(CONTENT_PREFIX + base + " -> " + entryName);
            }
            finals.add(entryName);
        }
        return finals;
    }

    /** Append " (n)" to the file-name stem for the first free case-insensitive slot. */
    private static String collisionName(String entryName, TreeSet<String> seenLower) throws PackageFailure {
        int slash = entryName.lastIndexOf('/');
        String dir = slash >= 0 ? entryName.substring(0, slash + 1) : "";
        String name = slash >= 0 ? entryName.substring(slash + 1) : entryName;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; n < 100000; n++) {
            String candidate = dir + stem + " (" + n + ")" + ext;
            if (seenLower.add(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        throw new PackageFailure("too many colliding entry names for: " + entryName);
    }

    /**
     * Reject entry names that a receiving Windows (or Unix) system would
     * misinterpret: Zip-Slip ("..", absolute paths, backslashes are normalized
     * first but Windows drive letters are rejected), null bytes, empty segments,
     * and trailing dots/spaces.
     */
    static String sanitizeEntryName(String rel) throws PackageFailure {
        if (rel == null || rel.isEmpty()) {
            throw new PackageFailure("empty archive entry name");
        }
        String name = rel.replace('\\', '/');
        if (name.contains("\u0000")) {
            throw new PackageFailure("null byte in archive entry name");
        }
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw new PackageFailure("absolute archive entry name: " + rel);
        }
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new PackageFailure("unsafe archive entry path: " + rel);
            }
            if (segment.endsWith(".") || segment.endsWith(" ")) {
                throw new PackageFailure("Windows-hostile archive entry path: " + rel);
            }
        }
        return name;
    }

    private static final String CONTENT_PREFIX = "content/";

    /** Usable bytes on the filesystem holding {@code dir}. */
    long usableSpace(Path dir) throws IOException {
        return Files.getFileStore(dir).getUsableSpace();
    }

    // ------------------------------------------------------------------

    private void writeTextEntry(ZipOutputStream zip, String entryName, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(System.currentTimeMillis());
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    /** Re-read the finished zip; returns null when every content/ entry verifies. */
    private String validate(Path temp, Map<String, String> entryHashes) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            return "SHA-256 unavailable: " + safeMessage(ex);
        }
        byte[] buf = new byte[BUFFER_BYTES];
        int checked = 0;
        try (ZipFile zip = new ZipFile(temp.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory() || !e.getName().startsWith(CONTENT_PREFIX)) {
                    continue; // manifests are not hashed
                }
                String expected = entryHashes.get(e.getName());
                if (expected == null) {
                    return "unexpected entry on re-read: " + e.getName();
                }
                md.reset();
                try (InputStream in = zip.getInputStream(e)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        md.update(buf, 0, n);
                    }
                }
                String actual = toHex(md.digest());
                if (!actual.equalsIgnoreCase(expected)) {
                    return "hash mismatch on re-read: " + e.getName();
                }
                checked++;
            }
        } catch (Exception ex) {
            return "archive re-read failed: " + safeMessage(ex);
        }
        if (checked != entryHashes.size()) {
            return "entry count mismatch: wrote " + entryHashes.size() + ", re-read " + checked;
        }
        return null;
    }

    private String zipNameFor(AcquisitionSession session) {
        String caseNumber = session.getCaseEntity() == null
                ? "nocase" : String.valueOf(session.getCaseEntity().getCaseNumber());
        String evidenceNumber = session.getEvidenceEntity() == null
                ? "noevidence" : String.valueOf(session.getEvidenceEntity().getEvidenceNumber());
        String base = caseNumber + "_" + evidenceNumber + "_session" + session.getAcquisitionId();
        String safe = base.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (safe.length() > 120) {
            safe = safe.substring(0, 120);
        }
        return safe + ".zip";
    }

    private PackageResult finishWithFailure(long sessionId, Path metadataDir, String reason) {
        logger.warn("Packaging failed for session {}: {}", sessionId, reason);
        try {
            if (metadataDir != null) {
                Files.createDirectories(metadataDir);
                PackageResult result = new PackageResult(false, null, null, 0, 0L,
                        List.of(), List.of(), reason);
                // A failed re-run keeps the sidecar of the package this session already published.
                Path earlier = resultSidecarPath(metadataDir, sessionId);
                if (!Files.isRegularFile(earlier) || !objectMapper.readTree(earlier.toFile()).path("ok").asBoolean()) {
                    writeResultSidecar(sessionId, metadataDir, result, reason);
                }
                return result;
            }
        } catch (Exception ex) {
            logger.warn("Packaging sidecar also failed for session {}: {}", sessionId, safeMessage(ex));
        }
        return new PackageResult(false, null, null, 0, 0L, List.of(), List.of(), reason);
    }

    private static Path resultSidecarPath(Path metadataDir, long sessionId) {
        return metadataDir.resolve("package-result-" + sessionId + ".json");
    }

    private void writeResultSidecar(long sessionId, Path metadataDir, PackageResult result, String validationDetail) {
        try {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("sessionId", sessionId);
            record.put("ok", result.ok());
            record.put("zipName", result.zipName());
            record.put("zipSha256", result.zipSha256());
            record.put("entryCount", result.entryCount());
            record.put("bytes", result.bytes());
            record.put("renamed", result.renamed());
            record.put("skipped", result.skipped());
            record.put("failureReason", result.failureReason());
            record.put("validation", validationDetail);
            record.put("packagedAtUtc", OffsetDateTime.now(ZoneOffset.UTC).toString());
            Path file = resultSidecarPath(metadataDir, sessionId);
            Files.writeString(file, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(record),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.warn("Could not write packaging sidecar for session {}: {}", sessionId, safeMessage(ex));
        }
    }

    private void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (Exception ex) {
            logger.warn("Could not delete temporary archive {}: {}", p, safeMessage(ex));
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String safeMessage(Throwable ex) {
        String message = ex.getMessage();
        if (message == null || message.isBlank()) {
            return ex.getClass().getSimpleName();
        }
        return message.length() > 300 ? message.substring(0, 300) : message;
    }
}
