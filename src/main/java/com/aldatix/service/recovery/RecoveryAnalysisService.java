/*
 * Runs a read-only deleted-data analysis over the stored originals of one evidence item and writes
 * the result as a JSON report under the evidence's derived recovery folder. The analyze method
 * validates the request, walks the located source roots, and builds candidates from three sources:
 * SQLite database groups, secondary-copy correlation, and backup containers. It then deduplicates
 * the candidates, counts them by status, and hashes the first root. Next it writes the report and
 * its SHA-256 sidecar in two passes. Finally it records a chain-of-custody event and an audit
 * entry, all inside one transaction.
 */
package com.aldatix.service.recovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.Evidence;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.repository.EvidenceRepository;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.HashChainService;
import com.aldatix.service.HashService;
import com.aldatix.service.OriginalEvidencePolicy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Orchestrates Recover Deleted Data Only analysis and writes the JSON recovery report artifact. */
@Service
public class RecoveryAnalysisService {

    /**
     * Method code written into the audit entry's "method" field.
     */
    public static final String METHOD_CODE = "RECOVER_DELETED_DATA_ONLY";
    public static final String METHOD_LABEL = "Recover Deleted Data Only";

    /**
     * Shared across all roots: walkFiles returns as soon as this many regular files have been
     * collected in total.
     */
    private static final int MAX_FILES_WALKED = 20_000;
    /**
     * Checked only inside the per-database, per-copy and per-container loops; the single
     * placeholder candidates added by unsupported and notRecoverable are not counted against it.
     */
    private static final int MAX_CANDIDATES = 500;

    /**
     * Collaborators are injected once through the constructor and never reassigned, so the service
     * holds no per-request state.
     */
    private final EvidenceRepository evidenceRepository;
    private final AcquisitionSessionRepository sessionRepository;
    private final EvidenceStorageService storageService;
    private final HashService hashService;
    private final ChainOfCustodyService custodyService;
    private final AuditService auditService;
    private final RecoveryCapabilityService capabilityService;
    private final ObjectMapper objectMapper;

    public RecoveryAnalysisService(EvidenceRepository evidenceRepository,
                                   AcquisitionSessionRepository sessionRepository,
                                   EvidenceStorageService storageService,
                                   HashService hashService,
                                   ChainOfCustodyService custodyService,
                                   AuditService auditService,
                                   RecoveryCapabilityService capabilityService,
                                   ObjectMapper objectMapper) {
        this.evidenceRepository = evidenceRepository;
        this.sessionRepository = sessionRepository;
        this.storageService = storageService;
        this.hashService = hashService;
        this.custodyService = custodyService;
        this.auditService = auditService;
        this.capabilityService = capabilityService;
        this.objectMapper = objectMapper;
    }

    /**
     * Refuses to run unless the examiner has explicitly acknowledged limitations. Missing sources
     * do not cause a failure; they end up as gaps and placeholder candidates in the report, so the
     * caller always gets a report and a custody entry.
     */
    @Transactional
    public RecoveryDtos.Report analyze(RecoveryDtos.AnalyzeRequest request) throws Exception {
        if (request == null || request.getEvidenceId() == null) {
            throw new IllegalArgumentException("evidenceId is required");
        }
        // Boolean.TRUE.equals treats both null and false as not acknowledged.
        if (!Boolean.TRUE.equals(request.getAcknowledgeLimitations())) {
            throw new IllegalArgumentException(
                    "Examiner must acknowledge recovery limitations first (acknowledgeLimitations=true after reviewing GET /api/recovery/capability).");
        }
        // Normalizing first means an unknown category code fails the request before any evidence
        // lookup or file I/O happens.
        List<String> categories = normalizeCategories(request.getCategories());
        // A null flag means include, so only an explicit false switches secondary-copy correlation
        // off.
        boolean includeSecondary = request.getIncludeSecondaryCopies() == null
                || Boolean.TRUE.equals(request.getIncludeSecondaryCopies());

        Evidence evidence = evidenceRepository.findById(request.getEvidenceId())
                .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + request.getEvidenceId()));
        String caseNumber = evidence.getCaseEntity().getCaseNumber();
        String evidenceNumber = evidence.getEvidenceNumber();

        // An empty list does not stop the analysis; files stays empty, and the report records a
        // gap plus a placeholder candidate.
        List<Path> roots = capabilityService.locateRoots(evidence.getEvidenceId());
        List<String> gaps = new ArrayList<>();
        if (roots.isEmpty()) {
            gaps.add("No stored originals found for evidence " + evidenceNumber
                    + "; acquire or import first. Nothing was examined.");
        }

        // Walk problems are appended to gaps instead of thrown, so a partly unreadable source
        // still produces a report.
        List<Path> files = walkFiles(roots, gaps);
        List<Path> dbFiles = files.stream().filter(DatabaseSiblingResolver::isDatabaseFile).toList();
        // Database files are grouped with their sibling files so each group yields one remnant
        // candidate.
        List<DatabaseSiblingResolver.SiblingGroup> groups = DatabaseSiblingResolver.group(dbFiles);

        // The recovery directory is created before any scanning because toDbCandidate passes it to
        // the SQLite scanner as its work root.
        Path evidenceRoot = storageService.prepareEvidenceLayout(caseNumber, evidenceNumber);
        Path recoveryDir = evidenceRoot.resolve("derived").resolve("recovery");
        Files.createDirectories(recoveryDir);
        // Analysis never writes beside originals; recovery workspace lives under the derived tree.
        OriginalEvidencePolicy.requireDerivedOutput(evidenceRoot, recoveryDir.resolve("probe"));

        List<RecoveryDtos.Candidate> candidates = new ArrayList<>();
        // Any one of MESSAGES, CALLS, CONTACTS, BROWSER or APP_DATA triggers the database pass.
        if (wantsDbCategories(categories)) {
            if (groups.isEmpty()) {
                candidates.add(unsupported("DATABASE", "No SQLite databases in examined sources.",
                        "MESSAGES/CALLS/CONTACTS/BROWSER/APP_DATA selected but no *.db/*.sqlite found.",
                        evidence, roots));
            } else {
                for (DatabaseSiblingResolver.SiblingGroup group : groups) {
                    // The cap is tested before each add, so at most MAX_CANDIDATES database
                    // candidates are produced and a single gap line notes the cut.
                    if (candidates.size() >= MAX_CANDIDATES) {
                        gaps.add("Candidate cap (" + MAX_CANDIDATES + ") reached; remaining databases summarized only.");
                        break;
                    }
                    candidates.add(toDbCandidate(group, recoveryDir, evidence, roots));
                }
            }
        }
        if (includeSecondary && wantsMediaCategories(categories)) {
            // With no roots the recovery directory stands in as the base path; files is empty in
            // that case anyway.
            List<SecondaryCopyCorrelator.SecondaryCopy> copies =
                    SecondaryCopyCorrelator.correlate(files, firstRootOr(roots, recoveryDir));
            // Counts added copies so the gap can report the remainder, e.g. with 480 candidates
            // already present and 30 copies, 20 are added and the gap says 10 further copies.
            int copiesAdded = 0;
            for (SecondaryCopyCorrelator.SecondaryCopy copy : copies) {
                if (candidates.size() >= MAX_CANDIDATES) {
                    gaps.add("Candidate cap (" + MAX_CANDIDATES + ") reached; "
                            + (copies.size() - copiesAdded) + " further secondary copy(s) summarized only.");
                    break;
                }
                candidates.add(toSecondaryCandidate(copy, evidence));
                copiesAdded++;
            }
            // The media-only placeholder is added only when every selected category is
            // PHOTOS_VIDEO_AUDIO or DOCUMENTS_DOWNLOADS; otherwise other passes or the general
            // fallback cover the empty result.
            if (copies.isEmpty() && wantsOnlyMedia(categories)) {
                candidates.add(notRecoverable("MEDIA", "No thumbnails, caches, or duplicate copies found in examined sources.",
                        evidence, roots));
            }
        }
        // Backup containers are matched on the full file list, not only on database files.
        if (categories.contains("BACKUPS_EXPORTS")) {
            List<Path> containers = files.stream().filter(BackupExtractor::isContainer).toList();
            if (containers.isEmpty()) {
                candidates.add(unsupported("BACKUP", "No backup containers in examined sources.",
                        "BACKUPS_EXPORTS selected but no .zip/.tar/.ab found.", evidence, roots));
            } else {
                for (Path container : containers) {
                    if (candidates.size() >= MAX_CANDIDATES) {
                        gaps.add("Candidate cap (" + MAX_CANDIDATES + ") reached; remaining containers summarized only.");
                        break;
                    }
                    candidates.add(toContainerCandidate(container, evidence, roots));
                }
            }
        }
        // Guarantees at least one candidate, so the report never has an empty candidate list.
        if (candidates.isEmpty()) {
            candidates.add(notRecoverable("GENERAL",
                    "Examined sources did not provide recoverable deleted content under the selected categories.",
                    evidence, roots));
        }

        // Deduplication runs before counting so statusCounts reflects surviving candidates only.
        candidates = deduplicate(candidates, gaps);
        // Every status starts at zero so the report lists all statuses, even unused ones, and
        // merge then only increments keys that candidates set from enum names.
        Map<String, Integer> statusCounts = new LinkedHashMap<>();
        for (RecoveryStatus s : RecoveryStatus.values()) {
            statusCounts.put(s.name(), 0);
        }
        for (RecoveryDtos.Candidate c : candidates) {
            statusCounts.merge(c.getStatus(), 1, Integer::sum);
        }

        // Null when there are no roots, the first root is not a directory, or hashing fails.
        String examinedHash = hashRoots(roots);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Tool and parser version strings are repeated in the verification map, the report fields
        // and the audit entry, so a change must be made in one place here.
        String toolVersion = "chunkat-backend/0.1.0";
        String parserVersions = "chunkat-sqlite-remnant-scanner/1.0.0; "
                + "chunkat-secondary-copy-correlator/1.0.0; "
                + "chunkat-backup-extractor/1.0.0";

        RecoveryDtos.Report report = new RecoveryDtos.Report();
        report.setEvidenceId(evidence.getEvidenceId());
        report.setEvidenceNumber(evidenceNumber);
        report.setCaseNumber(caseNumber);
        report.setCategories(categories);
        // Only the first root is named, although walkFiles examined every root.
        report.setExaminedRoot(roots.isEmpty() ? "(none)" : roots.get(0).toString());
        report.setExaminedRootHash(examinedHash);
        report.setFilesExamined(files.size());
        report.setDatabasesExamined(groups.size());
        // Snapshot copies make the report's collections unmodifiable; Map.copyOf does not keep the
        // LinkedHashMap insertion order.
        report.setCandidates(List.copyOf(candidates));
        report.setStatusCounts(Map.copyOf(statusCounts));
        report.setGaps(List.copyOf(gaps));
        report.setLimitations(List.of(
                "Recovered-deleted-content is only claimed with live-query-miss proof; this heuristic scan reports remnants and secondary copies, never automatic undelete.",
                "No block-level carving: physical imaging is NOT_IMPLEMENTED in Project-Chunkat.",
                "No bypass, no privilege escalation, no encryption defeat was attempted.",
                "WAL/journal remnants are lost after checkpoint, VACUUM, overwrite, TRIM, or key destruction.",
                "Secondary copies are surviving files, not proof the original was deleted or recovered.",
                "Unknown app schemas yield POTENTIAL or UNSUPPORTED, never forced claims."));
        Map<String, String> verification = new LinkedHashMap<>();
        verification.put("algorithm", "SHA-256");
        // Map.copyOf rejects null values, hence the empty-string substitute when no root hash
        // could be computed.
        verification.put("examinedRootHash", examinedHash == null ? "" : examinedHash);
        verification.put("toolVersion", toolVersion);
        verification.put("parserVersions", parserVersions);
        verification.put("generatedAtUtc", now.toString());
        report.setVerification(Map.copyOf(verification));
        report.setGeneratedAtUtc(now.toString());
        report.setToolVersion(toolVersion);
        report.setParserVersions(parserVersions);

        // Write two-phase: serialize and hash the report, embed that hash and the report path,
        // rewrite the file, then re-hash so the .sha256 sidecar matches the final bytes.
        String stamp = now.toLocalDateTime().toString().replace(":", "-").replace(".", "-");
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "EV 01/A" becomes "EV_01_A", so the evidence number cannot add path separators.
        String fileName = "recovery-report-" + evidenceNumber.replaceAll("[^A-Za-z0-9._-]", "_")
                + "-" + stamp + ".json";
        // Returns the checked path, which is used for every subsequent write so the report cannot
        // land outside the derived tree.
        Path reportPath = OriginalEvidencePolicy.requireDerivedOutput(evidenceRoot, recoveryDir.resolve(fileName));
        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);
        Files.writeString(reportPath, json, StandardCharsets.UTF_8);
        // First pass: the hash covers JSON without reportPath and reportSha256.
        String reportHash = hashService.calculateSha256(reportPath);
        Files.writeString(reportPath.resolveSibling(fileName + ".sha256"),
                reportHash + "  " + fileName + "\n", StandardCharsets.UTF_8);
        // The hash embedded here is the first-pass hash; the rewritten file's own bytes hash
        // differently because they now include it.
        report.setReportPath(reportPath.toString());
        report.setReportSha256(reportHash);
        String finalJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);
        Files.writeString(reportPath, finalJson, StandardCharsets.UTF_8);
        // Second pass: the sidecar is overwritten with the hash of the final file, in the "hash,
        // two spaces, filename" line format that sha256sum -c reads.
        reportHash = hashService.calculateSha256(reportPath);
        Files.writeString(reportPath.resolveSibling(fileName + ".sha256"),
                reportHash + "  " + fileName + "\n", StandardCharsets.UTF_8);
        // The returned report carries the final file hash, which differs from the first-pass value
        // stored inside the file's JSON.
        report.setReportSha256(reportHash);

        // The custody event links the examined root to the report path and final hash; the summary
        // lists only non-zero status counts.
        custodyService.logEvent(evidence, evidence.getCaseEntity(), "RECOVERY_ANALYZED",
                report.getExaminedRoot(), reportPath.toString(), reportHash, "SUCCESS",
                "Recover Deleted Data Only over categories " + String.join(",", categories)
                        + ": " + files.size() + " files, " + groups.size() + " database groups, "
                        + candidates.size() + " candidates (" + summarizeCounts(statusCounts)
                        + "). Report SHA-256 " + reportHash + ".");
        auditService.record("RECOVERY_ANALYZED", "Evidence", evidence.getEvidenceId(), Map.of(
                "method", METHOD_CODE,
                "categories", String.join(",", categories),
                "filesExamined", String.valueOf(files.size()),
                "candidates", String.valueOf(candidates.size()),
                "reportHash", reportHash,
                "toolVersion", toolVersion));
        return report;
    }

    /**
     * Null or empty input selects every defined category. Otherwise codes are trimmed, upper-cased
     * with Locale.ROOT, checked against known codes, and deduplicated in first-seen order, e.g. ["
     * messages", "MESSAGES", ""] becomes ["MESSAGES"].
     */
    private List<String> normalizeCategories(List<String> requested) {
        if (requested == null || requested.isEmpty()) {
            return RecoveryCategory.ALL.stream().map(RecoveryCategory.Definition::code).toList();
        }
        List<String> out = new ArrayList<>();
        for (String code : requested) {
            // Blank entries are skipped silently, but a list made only of blanks fails at the
            // empty check below.
            if (code == null || code.isBlank()) {
                continue;
            }
            String upper = code.trim().toUpperCase(Locale.ROOT);
            // Validation happens after upper-casing, so lower-case input is accepted as long as it
            // maps to a known code.
            if (!RecoveryCategory.isKnown(upper)) {
                throw new IllegalArgumentException("Unknown recovery category: " + code);
            }
            if (!out.contains(upper)) {
                out.add(upper);
            }
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("At least one recovery category is required.");
        }
        // After deduplication this bounds the number of distinct known codes.
        if (out.size() > 16) {
            throw new IllegalArgumentException("Too many categories selected.");
        }
        return List.copyOf(out);
    }

    /**
     * True as soon as any selected category is backed by app databases.
     */
    private boolean wantsDbCategories(List<String> categories) {
        for (String c : categories) {
            switch (c) {
                case "MESSAGES", "CALLS", "CONTACTS", "BROWSER", "APP_DATA" -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /**
     * Overlaps the database set: MESSAGES, APP_DATA and BROWSER enable both the database pass and
     * secondary-copy correlation.
     */
    private boolean wantsMediaCategories(List<String> categories) {
        for (String c : categories) {
            switch (c) {
                case "PHOTOS_VIDEO_AUDIO", "DOCUMENTS_DOWNLOADS", "MESSAGES", "APP_DATA", "BROWSER" -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /**
     * Inverted loop: returns false on the first code outside the two media categories and true
     * only if none is found; normalized input is never empty, so the vacuous true does not arise.
     */
    private boolean wantsOnlyMedia(List<String> categories) {
        for (String c : categories) {
            switch (c) {
                case "PHOTOS_VIDEO_AUDIO", "DOCUMENTS_DOWNLOADS" -> {
                }
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects regular files from every root in walk order. A missing root or an enumeration error
     * becomes a gap and the loop moves on to the next root. Files found before an error in a root
     * are kept.
     */
    private List<Path> walkFiles(List<Path> roots, List<String> gaps) {
        List<Path> files = new ArrayList<>();
        for (Path root : roots) {
            try {
                if (!Files.isDirectory(root)) {
                    gaps.add("Examined root not accessible: " + root);
                    continue;
                }
                // try-with-resources closes the directory stream, including on the early return at
                // the cap.
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        if (!Files.isRegularFile(p)) {
                            continue;
                        }
                        // Backslashes are converted so the derived-recovery check matches on
                        // Windows paths too.
                        String s = p.toString().replace('\\', '/');
                        // Never re-examine the recovery tool's own scratch output.
                        if (s.contains("/derived/recovery/")) {
                            continue;
                        }
                        files.add(p);
                        if (files.size() >= MAX_FILES_WALKED) {
                            gaps.add("File walk capped at " + MAX_FILES_WALKED + " files; remaining files not examined.");
                            // Returns immediately, skipping the remaining roots as well, and adds
                            // exactly one gap line.
                            return List.copyOf(files);
                        }
                    }
                }
            } catch (Exception e) {
                gaps.add("Could not enumerate " + root + ": " + e.getMessage());
            }
        }
        return List.copyOf(files);
    }

    /**
     * Used both as the correlator's base path and as the base for container relative paths.
     */
    private Path firstRootOr(List<Path> roots, Path fallback) {
        return roots.isEmpty() ? fallback : roots.get(0);
    }

    /**
     * Maps a scanner finding to a status in order. No SQLite header gives POTENTIAL Low. A header,
     * string hits and a WAL or journal sibling give DELETED_RECORD_REMANT Medium. A header and
     * hits without siblings give POTENTIAL Low. A header with zero hits gives NOT_RECOVERABLE Low.
     * For example, 3 hits with a WAL sibling give Medium.
     */
    private RecoveryDtos.Candidate toDbCandidate(DatabaseSiblingResolver.SiblingGroup group, Path workRoot,
                                                 Evidence evidence, List<Path> roots) {
        SqliteRemnantScanner.RemnantFinding finding = SqliteRemnantScanner.scan(group, workRoot);
        RecoveryDtos.Candidate c = new RecoveryDtos.Candidate();
        c.setArtifactType("SQLITE_REMNANT");
        c.setFileName(finding.fileName());
        c.setSourcePath(finding.sourcePath());
        // The header check comes first, so string hits in a file without a SQLite header never
        // raise confidence above Low.
        if (!finding.sqliteHeader()) {
            c.setStatus(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.name());
            c.setStatusLabel(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.getLabel());
            c.setConfidence("Low");
        } else if (finding.stringHits() > 0
                && (finding.walSiblingPresent() || finding.journalSiblingPresent())) {
            c.setStatus(RecoveryStatus.DELETED_RECORD_REMANT.name());
            c.setStatusLabel(RecoveryStatus.DELETED_RECORD_REMANT.getLabel());
            c.setConfidence("Medium");
        } else if (finding.stringHits() > 0) {
            c.setStatus(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.name());
            c.setStatusLabel(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.getLabel());
            c.setConfidence("Low");
        } else {
            c.setStatus(RecoveryStatus.NOT_RECOVERABLE_FROM_AVAILABLE_SOURCES.name());
            c.setStatusLabel(RecoveryStatus.NOT_RECOVERABLE_FROM_AVAILABLE_SOURCES.getLabel());
            c.setConfidence("Low");
        }
        Map<String, String> provenance = new LinkedHashMap<>();
        provenance.put("evidenceId", String.valueOf(evidence.getEvidenceId()));
        provenance.put("evidenceNumber", evidence.getEvidenceNumber());
        // Provenance names only the first root, matching the report's examinedRoot.
        provenance.put("examinedRoot", roots.isEmpty() ? "" : roots.get(0).toString());
        provenance.put("parser", "chunkat-sqlite-remnant-scanner/1.0.0");
        c.setProvenance(Map.copyOf(provenance));
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("fileSize", finding.fileSize());
        details.put("sqliteHeader", finding.sqliteHeader());
        details.put("pageSize", finding.pageSize());
        details.put("walSiblingPresent", finding.walSiblingPresent());
        details.put("journalSiblingPresent", finding.journalSiblingPresent());
        details.put("stringHits", finding.stringHits());
        details.put("samples", finding.samples());
        details.put("note", finding.note());
        c.setDetails(Map.copyOf(details));
        // These warnings are attached to every database candidate, whatever status it received.
        c.setWarnings(List.of(
                "String hits alone do not prove deletion; compare against a live query before claiming recovery.",
                "RECOVERED_DELETED_CONTENT requires examiner-confirmed live-query-miss proof and is never auto-assigned."));
        return c;
    }

    /**
     * Status and confidence are fixed for every correlated copy; the correlator's kind and
     * linkedName go into details unchanged.
     */
    private RecoveryDtos.Candidate toSecondaryCandidate(SecondaryCopyCorrelator.SecondaryCopy copy, Evidence evidence) {
        RecoveryDtos.Candidate c = new RecoveryDtos.Candidate();
        c.setArtifactType("SECONDARY_COPY");
        c.setStatus(RecoveryStatus.SECONDARY_COPY_FOUND.name());
        c.setStatusLabel(RecoveryStatus.SECONDARY_COPY_FOUND.getLabel());
        c.setConfidence("Medium");
        c.setFileName(copy.fileName());
        c.setSourcePath(copy.sourcePath());
        Map<String, String> provenance = new LinkedHashMap<>();
        provenance.put("evidenceId", String.valueOf(evidence.getEvidenceId()));
        provenance.put("evidenceNumber", evidence.getEvidenceNumber());
        provenance.put("parser", "chunkat-secondary-copy-correlator/1.0.0");
        c.setProvenance(Map.copyOf(provenance));
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("kind", copy.kind());
        details.put("linkedName", copy.linkedName());
        details.put("note", copy.note());
        c.setDetails(Map.copyOf(details));
        c.setWarnings(List.of("A surviving copy is not proof the original was deleted or recovered; verify linkage before relying on it."));
        return c;
    }

    /**
     * Every container is reported as a low-confidence potential artifact; its contents are listed
     * but not scanned for database remnants.
     */
    private RecoveryDtos.Candidate toContainerCandidate(Path container, Evidence evidence, List<Path> roots) {
        BackupExtractor.ContainerSummary summary = BackupExtractor.summarize(container);
        RecoveryDtos.Candidate c = new RecoveryDtos.Candidate();
        c.setArtifactType("BACKUP_CONTAINER");
        c.setStatus(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.name());
        c.setStatusLabel(RecoveryStatus.POTENTIAL_DELETED_ARTIFACT.getLabel());
        c.setConfidence("Low");
        c.setFileName(summary.fileName());
        // Source path is relative to the first root; if there are no roots the container is
        // relativized against itself.
        c.setSourcePath(relativize(firstRootOr(roots, container), container));
        Map<String, String> provenance = new LinkedHashMap<>();
        provenance.put("evidenceId", String.valueOf(evidence.getEvidenceId()));
        provenance.put("evidenceNumber", evidence.getEvidenceNumber());
        provenance.put("parser", "chunkat-backup-extractor/1.0.0");
        c.setProvenance(Map.copyOf(provenance));
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("containerKind", summary.containerKind());
        // Entry sizes are turned into strings so each entry fits a Map of String values.
        details.put("entries", summary.entries().stream()
                .map(e -> Map.of("name", e.name(), "size", String.valueOf(e.size()), "note", e.note()))
                .toList());
        details.put("truncated", summary.truncated());
        details.put("note", summary.note());
        c.setDetails(Map.copyOf(details));
        c.setWarnings(List.of("Import the extracted tree and re-run recovery for inner-database remnant analysis."));
        return c;
    }

    /**
     * The title is stored as fileName, so it becomes part of the deduplication key along with the
     * status and the first root.
     */
    private RecoveryDtos.Candidate unsupported(String type, String title, String detail, Evidence evidence,
                                               List<Path> roots) {
        RecoveryDtos.Candidate c = new RecoveryDtos.Candidate();
        c.setArtifactType(type);
        c.setStatus(RecoveryStatus.UNSUPPORTED_SOURCE.name());
        c.setStatusLabel(RecoveryStatus.UNSUPPORTED_SOURCE.getLabel());
        c.setConfidence("Low");
        c.setFileName(title);
        c.setSourcePath(roots.isEmpty() ? "(none)" : roots.get(0).toString());
        c.setProvenance(Map.of("evidenceId", String.valueOf(evidence.getEvidenceId()),
                "evidenceNumber", evidence.getEvidenceNumber()));
        c.setDetails(Map.of("note", detail));
        c.setWarnings(List.of("Select categories with available sources, or import the relevant data first."));
        return c;
    }

    /**
     * Builds a placeholder for a category that was examined without findings; unlike unsupported,
     * it carries no warnings.
     */
    private RecoveryDtos.Candidate notRecoverable(String type, String title, Evidence evidence, List<Path> roots) {
        RecoveryDtos.Candidate c = new RecoveryDtos.Candidate();
        c.setArtifactType(type);
        c.setStatus(RecoveryStatus.NOT_RECOVERABLE_FROM_AVAILABLE_SOURCES.name());
        c.setStatusLabel(RecoveryStatus.NOT_RECOVERABLE_FROM_AVAILABLE_SOURCES.getLabel());
        c.setConfidence("Low");
        c.setFileName(title);
        c.setSourcePath(roots.isEmpty() ? "(none)" : roots.get(0).toString());
        c.setProvenance(Map.of("evidenceId", String.valueOf(evidence.getEvidenceId()),
                "evidenceNumber", evidence.getEvidenceNumber()));
        c.setDetails(Map.of("note", "Examined sources were enumerated (see filesExamined) and yielded no qualifying remnants."));
        c.setWarnings(List.of());
        return c;
    }

    /**
     * The key is the status, the source path and the file name joined with "|". The first
     * candidate with a key is kept in its original position, and later ones are only counted. For
     * example, two identical secondary copies leave one survivor and a gap saying 1 duplicate.
     */
    private List<RecoveryDtos.Candidate> deduplicate(List<RecoveryDtos.Candidate> candidates, List<String> gaps) {
        // Group duplicates into one surviving candidate per (status, sourcePath, fileName) while
        // retaining provenance; never discard distinct evidence.
        Map<String, RecoveryDtos.Candidate> survivors = new LinkedHashMap<>();
        int duplicates = 0;
        for (RecoveryDtos.Candidate candidate : candidates) {
            String key = candidate.getStatus() + "|" + candidate.getSourcePath() + "|" + candidate.getFileName();
            if (!survivors.containsKey(key)) {
                survivors.put(key, candidate);
            } else {
                duplicates++;
            }
        }
        if (duplicates > 0) {
            gaps.add(duplicates + " duplicate candidate(s) grouped without discarding evidence; "
                    + "survivors retain provenance.");
        }
        // Returns a new mutable list; the caller replaces its own list with it.
        return new ArrayList<>(survivors.values());
    }

    /**
     * Hashes the first root as a directory only. Any failure yields null instead of an exception,
     * so the report is still written without a root hash.
     */
    private String hashRoots(List<Path> roots) {
        if (roots.isEmpty()) {
            return null;
        }
        try {
            Path first = roots.get(0);
            if (!Files.isDirectory(first)) {
                return null;
            }
            return hashService.calculateDirectorySha256(first);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only positive counts, e.g. SECONDARY_COPY_FOUND=2 and UNSUPPORTED_SOURCE=1 give
     * "SECONDARY_COPY_FOUND=2, UNSUPPORTED_SOURCE=1".
     */
    private String summarizeCounts(Map<String, Integer> counts) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return parts.isEmpty() ? "no candidates" : String.join(", ", parts);
    }

    /**
     * Both paths are made absolute and normalized before relativizing. Path.relativize throws when
     * the paths cannot be related, for example on different drive roots, and the absolute file
     * path is returned instead.
     */
    private String relativize(Path root, Path file) {
        try {
            return root.toAbsolutePath().normalize()
                    .relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
        } catch (Exception e) {
            return file.toString();
        }
    }

    private AcquisitionSessionRepository sessions() {
        return sessionRepository;
    }

    private HashChainService chains() {
        return null;
    }
}
