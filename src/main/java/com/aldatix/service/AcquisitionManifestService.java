/*
 * Assembles two JSON documents for an acquisition using the injected mapper, hash service and
 * storage service, and keeps no mutable state of its own. writeManifest pulls case, evidence,
 * device and counter data from an AcquisitionSession into ordered maps. It parses the session's
 * stored JSON strings, turns the acquisition summary into availability warnings, and tallies
 * per-category and overall totals. It then writes pretty-printed JSON to the evidence metadata
 * directory and hashes the file on disk. buildPackageManifestJson takes an already-built manifest
 * tree, copies it and adds export listing fields, returning only the string.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.aldatix.domain.AcquisitionSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds the acquisition manifest: a JSON artifact recording what was
 * requested, what was actually collected, hashes, gaps, and case and evidence
 * context. The manifest itself is SHA-256 hashed after it is written.
 *
 * <p>The manifest separates requested scope from actual content, so an
 * examiner can state what was collected and what could not be collected.</p>
 */
@Service
public class AcquisitionManifestService {

    /** The acquisition-manifest schema contract version. */
    public static final String MANIFEST_VERSION = "acquisition-manifest/1.0";

    // Schema contract version for the package manifest. buildPackageManifestJson
    // below is the builder.
    public static final String PACKAGE_MANIFEST_VERSION = "package-manifest/1.0";

    private static final Logger logger = LoggerFactory.getLogger(AcquisitionManifestService.class);

    /** One acquired file as it appears in the manifest. */
    public record AcquiredFileEntry(String relativePath, long sizeBytes, String sha256, int attempts, String sourceRef, String category, String detectionMethod) {
        // Convenience constructor; category and detectionMethod default to null
        public AcquiredFileEntry(String relativePath, long sizeBytes, String sha256, int attempts, String sourceRef) {
            // Entries built this way have null category and detectionMethod, which writeManifest
            // renders as the text "null" and tallies under a "null" category key.
            this(relativePath, sizeBytes, sha256, attempts, sourceRef, null, null);
        }
    }

    /** One failed or partially acquired object. */
    public record ManifestFailureEntry(String objectRef, String failureCode, String message, int attempts) {
    }

    /** Verification outcome recorded in the manifest. */
    public record VerificationSection(String algorithm, String sourceHash, String storedHash, boolean verified, String method, String verifiedAtUtc) {
    }

    /** A written, hashed manifest. */
    public record ManifestRecord(Path path, String sha256) {
    }

    /**
     * Set only by the constructor and shared by both builders; none of them hold per-call state.
     */
    private final ObjectMapper objectMapper;
    private final HashService hashService;
    private final EvidenceStorageService storageService;

    /** One file listed in the package manifest. */
    public record PackageFileEntry(String path, long sizeBytes, String sha256) {}

    /**
     * Builds the package-manifest-1.0 document for a sealed export. The caller
     * owns hash calculation; this only assembles JSON.
     *
     * @param acquisitionManifest the acquisition manifest body, or null for
     *        package-only mode
     * @param packageFiles        hashable artifact files; null is treated as
     *        an empty list
     * @param renamed             archive-path rename records
     */
    public String buildPackageManifestJson(
            JsonNode acquisitionManifest,
            List<PackageFileEntry> packageFiles,
            List<String> renamed) throws Exception {
        ObjectNode pkg;
        // A non-object input such as an array or a text node is discarded, and the package
        // document starts from an empty object.
        if (acquisitionManifest != null && acquisitionManifest.isObject()) {
            // Deep copy, so adding packageVersion, files and archive never alters the caller's
            // acquisition manifest tree.
            pkg = ((ObjectNode) acquisitionManifest).deepCopy();
        } else {
            pkg = objectMapper.createObjectNode();
        }

        // put replaces any existing key of the same name carried over from the copied acquisition
        // manifest.
        pkg.put("packageVersion", PACKAGE_MANIFEST_VERSION);
        pkg.put("packagedAtUtc", HashChainService.utcNow().toString());

        ArrayNode filesNode = objectMapper.createArrayNode();
        if (packageFiles != null) {
            for (PackageFileEntry entry : packageFiles) {
                ObjectNode f = objectMapper.createObjectNode();
                f.put("path", entry.path());
                f.put("sizeBytes", entry.sizeBytes());
                f.put("sha256", entry.sha256());
                // Every listed file is marked ACQUIRED; the entry type has no status of its own.
                f.put("status", "ACQUIRED");
                filesNode.add(f);
            }
        }
        // set replaces any "files" array inherited from the acquisition manifest, so the package
        // listing holds only packageFiles.
        pkg.set("files", filesNode);

        ObjectNode archive = objectMapper.createObjectNode();
        // Counts the built entries, e.g. three PackageFileEntry items give 3 and a null list gives
        // 0.
        archive.put("contentEntries", filesNode.size());
        ArrayNode renamedNode = objectMapper.createArrayNode();
        if (renamed != null) {
            for (String rn : renamed) renamedNode.add(rn);
        }
        archive.set("renamedEntries", renamedNode);
        pkg.set("archive", archive);

        // Only the string is returned; writing it out and hashing it are left to the caller.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(pkg);
    }

    public AcquisitionManifestService(ObjectMapper objectMapper, HashService hashService, EvidenceStorageService storageService) {
        this.objectMapper = objectMapper;
        this.hashService = hashService;
        this.storageService = storageService;
    }

    /**
     * Writes the manifest into the case/evidence metadata directory and returns
     * its hash.
     */
    public ManifestRecord writeManifest(AcquisitionSession session,
                                        List<AcquiredFileEntry> files,
                                        List<ManifestFailureEntry> failures,
                                        VerificationSection verification) throws Exception {
        // The map keeps insertion order, so the sections below keep the order in which they are
        // put.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("manifestVersion", MANIFEST_VERSION);
        manifest.put("generatedAtUtc", HashChainService.utcNow().toString());

        Map<String, Object> caseSection = new LinkedHashMap<>();
        // A session without a case entity still gets a case section, with null values.
        caseSection.put("caseId", session.getCaseEntity() == null ? null : session.getCaseEntity().getCaseId());
        caseSection.put("caseNumber", session.getCaseEntity() == null ? null : session.getCaseEntity().getCaseNumber());
        manifest.put("case", caseSection);

        Map<String, Object> sessionSection = new LinkedHashMap<>();
        sessionSection.put("acquisitionId", session.getAcquisitionId());
        sessionSection.put("evidenceId", session.getEvidenceEntity() == null ? null : session.getEvidenceEntity().getEvidenceId());
        sessionSection.put("evidenceNumber", session.getEvidenceEntity() == null ? null : session.getEvidenceEntity().getEvidenceNumber());
        sessionSection.put("acquisitionMethod", session.getAcquisitionMethod());
        sessionSection.put("toolVersion", session.getToolVersion());
        sessionSection.put("source", session.getSource());
        sessionSection.put("destination", session.getDestination());
        // instantOf normalises the offset to an Instant, so both times are rendered in UTC with a
        // Z suffix.
        sessionSection.put("startTimeUtc", instantOf(session.getStartTime()));
        sessionSection.put("endTimeUtc", instantOf(session.getEndTime()));
        sessionSection.put("status", session.getStatus() == null ? null : session.getStatus().name());
        sessionSection.put("failureCode", session.getFailureCode());
        manifest.put("session", sessionSection);

        if (session.getScopeJson() != null && !session.getScopeJson().isBlank()) {
            // parseLenient embeds a parsed tree when the text is valid JSON, and otherwise the raw
            // string, so a malformed scope still appears as text.
            manifest.put("scope", parseLenient(session.getScopeJson()));
        }
        if (session.getAcquisitionSummaryJson() != null && !session.getAcquisitionSummaryJson().isBlank()) {
            manifest.put("acquisitionSummary", parseLenient(session.getAcquisitionSummaryJson()));
        }

        Map<String, Object> deviceSection = new LinkedHashMap<>();
        deviceSection.put("serialNumber", session.getAndroidDevice() == null ? null : session.getAndroidDevice().getSerialNumber());
        deviceSection.put("snapshotSha256", session.getDeviceSnapshotSha256());
        // Unlike scope and summary, the snapshot goes straight through readTree, so malformed
        // snapshot JSON throws out of writeManifest before any file is written.
        deviceSection.put("snapshot", session.getDeviceSnapshotJson() == null ? null : objectMapper.readTree(session.getDeviceSnapshotJson()));
        manifest.put("device", deviceSection);

        if (verification != null) {
            // Map.of does not accept null values and has no defined iteration order. The string
            // fields are wrapped in String.valueOf, so a missing hash becomes "null".
            manifest.put("verification", Map.of(
                    "algorithm", verification.algorithm(),
                    "sourceHash", String.valueOf(verification.sourceHash()),
                    "storedHash", String.valueOf(verification.storedHash()),
                    "verified", verification.verified(),
                    "method", String.valueOf(verification.method()),
                    "verifiedAtUtc", String.valueOf(verification.verifiedAtUtc())));
        }

        // files must not be null here. Rows keep the caller's list order, and a null sha256 or
        // sourceRef becomes the text "null".
        manifest.put("files", files.stream().map(file -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("relativePath", file.relativePath());
            row.put("sizeBytes", file.sizeBytes());
            row.put("sha256", String.valueOf(file.sha256()));
            row.put("attempts", file.attempts());
            row.put("sourceRef", String.valueOf(file.sourceRef()));
            row.put("category", String.valueOf(file.category()));
            row.put("detectionMethod", String.valueOf(file.detectionMethod()));
            return row;
        }).toList());

        // Category summary
        Map<String, Object> categories = new LinkedHashMap<>();
        // A row is created at zero on first sight of each category, then incremented. For example,
        // "logs" files of 100 and 50 bytes give {"files":2,"bytes":150}. Keys appear in first-seen
        // order.
        for (AcquiredFileEntry file : files) {
            String cat = String.valueOf(file.category());
            @SuppressWarnings("unchecked")
            Map<String, Object> catRow = (Map<String, Object>) categories.computeIfAbsent(cat, k -> { Map<String, Object> r = new LinkedHashMap<>(); r.put("files", 0); r.put("bytes", 0L); return r; });
            catRow.put("files", ((Number) catRow.get("files")).intValue() + 1);
            catRow.put("bytes", ((Number) catRow.get("bytes")).longValue() + file.sizeBytes());
        }
        manifest.put("categories", categories);

        // failures must not be null; each row is an unordered Map.of with nulls rendered as
        // "null".
        manifest.put("failures", failures.stream().map(failure -> Map.of(
                "objectRef", String.valueOf(failure.objectRef()),
                "failureCode", String.valueOf(failure.failureCode()),
                "message", String.valueOf(failure.message()),
                "attempts", failure.attempts())).toList());

        // The summary JSON is parsed again here leniently, so an unparseable summary yields an
        // empty warnings list rather than an exception.
        manifest.put("warnings", warnings(session));
        Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("failureCode", session.getFailureCode());
        errors.put("errorMessage", session.getErrorMessage());
        manifest.put("errors", errors);

        // bytesAcquired is summed from the manifested files, not from session counters. It can
        // therefore disagree with filesSucceeded; null session counters are reported as 0.
        long bytes = files.stream().mapToLong(AcquiredFileEntry::sizeBytes).sum();
        manifest.put("totals", Map.of(
                "filesAttempted", session.getFilesAttempted() == null ? 0 : session.getFilesAttempted(),
                "filesSucceeded", session.getFilesSucceeded() == null ? 0 : session.getFilesSucceeded(),
                "filesFailed", session.getFilesFailed() == null ? 0 : session.getFilesFailed(),
                "bytesAcquired", bytes,
                "manifestedFiles", files.size()));

        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);
        // Unlike the sections above, this step dereferences the case and evidence entities
        // directly, so both must be present to write the file.
        Path metadataDir = storageService.metadataDirectory(
                session.getCaseEntity().getCaseNumber(),
                session.getEvidenceEntity().getEvidenceNumber(),
                storageService.baseFor(session.getDestinationRoot()));
        // The name is keyed by acquisition id, e.g. id 42 gives acquisition-manifest-42.json.
        // Files.writeString with default options creates or truncates, so rewriting replaces the
        // earlier manifest.
        Path manifestPath = metadataDir.resolve("acquisition-manifest-" + session.getAcquisitionId() + ".json");
        Files.writeString(manifestPath, json, StandardCharsets.UTF_8);
        // The hash is taken from the bytes on disk after writing, so it matches the file exactly.
        // It is returned, not embedded in the manifest.
        String sha256 = hashService.calculateSha256(manifestPath);
        logger.info("Wrote acquisition manifest {} sha256={}", manifestPath, sha256);
        return new ManifestRecord(manifestPath, sha256);
    }

    /**
     * Derives structured warnings from the acquisition summary. Every entry
     * states an availability outcome and a reason — inventory gaps, root
     * enumeration failures, metadata that was not available, and captures that
     * did not complete cleanly. Permission denials are labelled
     * {@code ACCESS_DENIED}; everything else {@code NOT_AVAILABLE}.
     */
    private List<Map<String, Object>> warnings(AcquisitionSession session) {
        List<Map<String, Object>> rows = new ArrayList<>();
        JsonNode summary = lenientTree(session.getAcquisitionSummaryJson());
        if (summary == null) return rows;

        // path() yields a missing node when "gaps" is absent, so the loop simply does nothing.
        // Every gap is labelled ACCESS_DENIED without inspecting its text.
        for (JsonNode gap : summary.path("gaps")) {
            rows.add(warning(gap.asText(), "ACCESS_DENIED",
                    "Path is not readable by the shell user on the device", "inventory-gap"));
        }

        for (JsonNode root : summary.path("inventory").path("roots")) {
            String rootName = root.path("root").asText("");
            String error = root.path("error").asText("");
            // A root is reported only when the flag is true and an error text exists; a flagged
            // root with a blank error produces no row.
            if (root.path("enumerationFailed").asBoolean(false) && !error.isBlank()) {
                rows.add(warning(rootName, availabilityOf(error), error, "root-enumeration"));
            }
            String metadataNote = root.path("metadataNote").asText("");
            if (!metadataNote.isBlank()) {
                rows.add(warning(rootName, "NOT_AVAILABLE", metadataNote, "size-metadata"));
            }
        }

        for (JsonNode capture : summary.path("captures")) {
            String status = capture.path("status").asText("");
            // Any status other than exactly "OK" is reported, including a missing status.
            if ("OK".equals(status)) continue;
            String error = capture.path("error").asText("");
            // Supplies a reason when the capture has none, e.g. status "TIMEOUT" gives "capture
            // ended with status TIMEOUT".
            if (error.isBlank()) error = "capture ended with status " + status;
            // The reference falls back from relativePath to name to the literal "capture".
            String ref = capture.path("relativePath").asText(capture.path("name").asText("capture"));
            rows.add(warning(ref, availabilityOf(error), error, "capture"));
        }
        return rows;
    }

    private Map<String, Object> warning(String objectRef, String availability, String reason, String origin) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("objectRef", objectRef);
        row.put("availability", availability);
        row.put("reason", reason);
        row.put("origin", origin);
        return row;
    }

    private String availabilityOf(String reason) {
        // Lower-cased with Locale.ROOT for a locale-independent match. For example, "open failed:
        // Permission denied" maps to ACCESS_DENIED, while "No such file" maps to NOT_AVAILABLE.
        String lower = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (lower.contains("permission denied") || lower.contains("not permitted") || lower.contains("access denied")) {
            return "ACCESS_DENIED";
        }
        return "NOT_AVAILABLE";
    }

    private JsonNode lenientTree(String json) {
        // Returns null rather than a fallback string, which warnings treats as "no summary"; parse
        // errors are logged only at debug level.
        if (json == null || json.isBlank()) return null;
        try {
            return objectMapper.readTree(json);
        } catch (Exception exception) {
            logger.debug("Summarised JSON unavailable for the manifest: {}", exception.getMessage());
            return null;
        }
    }

    private String instantOf(OffsetDateTime timestamp) {
        // Null passes through as null, so absent start or end times appear as JSON null.
        return timestamp == null ? null : timestamp.toInstant().toString();
    }

    /** Parses summarised JSON best-effort; falls back to the raw string. */
    private Object parseLenient(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (Exception exception) {
            return json;
        }
    }
}
