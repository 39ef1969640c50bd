/*
 * Exposes the /api/acquisition endpoints that register an acquisition session for one evidence
 * item of a case, start it, cancel it, resume it, and later re-hash the stored artefact to verify
 * it. createSession validates the request and resolves the case, the evidence item and an optional
 * device. It refuses VERIFIED evidence, snapshots the device, saves a QUEUED session with no
 * destination, and writes chain-of-custody and checklist audit records. Execution either goes to
 * AcquisitionJobService in the background or runs through the orchestrator when the caller asks to
 * wait. verify only works once the session carries a SHA-256 and a destination, and createSession
 * sets neither of them. Every response is built by toDto.
 */
package com.aldatix.controller;

import com.aldatix.domain.AcquisitionJobState;
import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.AndroidDevice;
import com.aldatix.domain.Case;
import com.aldatix.domain.Evidence;
import com.aldatix.dto.AcquisitionRequestDto;
import com.aldatix.dto.AcquisitionScopeDto;
import com.aldatix.dto.AcquisitionSessionDto;
import com.aldatix.dto.ChecklistConfirmationDto;
import com.aldatix.dto.DestinationPreviewDto;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.repository.AndroidDeviceRepository;
import com.aldatix.repository.CaseRepository;
import com.aldatix.repository.EvidenceRepository;
import com.aldatix.service.AcquisitionJobService;
import com.aldatix.service.AcquisitionOrchestrator;
import com.aldatix.service.AcquisitionScopeService;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.DeviceDetectionService;
import com.aldatix.service.EvidenceService;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.ExaminerIdentity;
import com.aldatix.service.ExaminerIdentityProvider;
import com.aldatix.service.FilesystemService;
import com.aldatix.service.HashService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Records and verifies acquisition sessions tied to a case and evidence item.
 */
@RestController
@RequestMapping("/api/acquisition")
public class AcquisitionController {

    /**
     * The collaborators are all final and constructor-injected, and the controller keeps no other
     * state between requests.
     */
    private final AcquisitionSessionRepository sessionRepository;
    private final CaseRepository caseRepository;
    private final EvidenceRepository evidenceRepository;
    private final AndroidDeviceRepository deviceRepository;
    private final HashService hashService;
    private final ChainOfCustodyService chainOfCustodyService;
    private final AcquisitionOrchestrator orchestrator;
    private final ExaminerIdentityProvider identityProvider;
    private final EvidenceService evidenceService;
    private final AuditService auditService;
    private final DeviceDetectionService detectionService;
    private final AcquisitionJobService acquisitionJobService;
    private final EvidenceStorageService storageService;
    private final FilesystemService filesystemService;
    private final AcquisitionScopeService scopeService;

    public AcquisitionController(AcquisitionSessionRepository sessionRepository,
                                 CaseRepository caseRepository,
                                 EvidenceRepository evidenceRepository,
                                 AndroidDeviceRepository deviceRepository,
                                 HashService hashService,
                                 ChainOfCustodyService chainOfCustodyService,
                                 AcquisitionOrchestrator orchestrator,
                                 ExaminerIdentityProvider identityProvider,
                                 EvidenceService evidenceService,
                                 AuditService auditService,
                                 DeviceDetectionService detectionService,
                                 AcquisitionJobService acquisitionJobService,
                                 EvidenceStorageService storageService,
                                 FilesystemService filesystemService,
                                 AcquisitionScopeService scopeService) {
        this.sessionRepository = sessionRepository;
        this.caseRepository = caseRepository;
        this.evidenceRepository = evidenceRepository;
        this.deviceRepository = deviceRepository;
        this.hashService = hashService;
        this.chainOfCustodyService = chainOfCustodyService;
        this.orchestrator = orchestrator;
        this.identityProvider = identityProvider;
        this.evidenceService = evidenceService;
        this.auditService = auditService;
        this.detectionService = detectionService;
        this.acquisitionJobService = acquisitionJobService;
        this.storageService = storageService;
        this.filesystemService = filesystemService;
        this.scopeService = scopeService;
    }

    /**
     * Without caseId every stored session is returned. With caseId the derived query name orders
     * that case's sessions by acquisition id, newest first.
     */
    @GetMapping
    public List<AcquisitionSessionDto> getAllSessions(@RequestParam(required = false) Long caseId) {
        List<AcquisitionSession> sessions = caseId == null
                ? sessionRepository.findAll()
                : sessionRepository.findByCaseEntity_CaseIdOrderByAcquisitionIdDesc(caseId);
        return sessions.stream().map(this::toDto).toList();
    }

    @GetMapping("/{id}")
    public AcquisitionSessionDto getSessionById(@PathVariable Long id) {
        // An unknown id makes requireSession throw an IllegalArgumentException rather than return
        // null.
        return toDto(requireSession(id));
    }

    /**
     * Preview the destination folder for an acquisition of this evidence item,
     * optionally under a user-provided root.
     */
    @GetMapping("/destination-preview")
    public DestinationPreviewDto destinationPreview(@RequestParam Long caseId,
                                                    @RequestParam Long evidenceId,
                                                    @RequestParam(required = false) String root) throws Exception {
        // Both lookups fail fast with IllegalArgumentException, so a preview is never computed for
        // a missing case or evidence item.
        Case caseEntity = caseRepository.findById(caseId)
                .orElseThrow(() -> new IllegalArgumentException("Case not found: " + caseId));
        Evidence evidence = evidenceRepository.findById(evidenceId)
                .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + evidenceId));
        // Rejects a pair whose evidence belongs to another case. The ids are compared with equals
        // because they are boxed Longs.
        if (!evidence.getCaseEntity().getCaseId().equals(caseEntity.getCaseId())) {
            throw new IllegalArgumentException("Evidence does not belong to the given case.");
        }
        // The storage service's base path is the default. A non-blank root replaces it only when
        // validation reports exactly "READY", and the normalized path is used instead of the raw
        // string.
        Path base = storageService.getBasePath();
        if (root != null && !root.isBlank()) {
            FilesystemService.PathValidation validation = filesystemService.validate(root);
            if (!"READY".equals(validation.status())) {
                throw new IllegalArgumentException("Destination root is not usable: " + validation.message());
            }
            base = Paths.get(validation.normalizedPath());
        }
        // The integrity status is passed along with the case and evidence numbers, so the preview
        // can depend on the evidence item's current state.
        return storageService.previewDestination(caseEntity.getCaseNumber(), evidence.getEvidenceNumber(),
                evidence.getIntegrityStatus(), base);
    }

    /**
     * Register a new acquisition session. The destination is not supplied by
     * the client; it is left empty when the session is created. A selected
     * device is snapshotted and the snapshot hash is recorded on the session.
     */
    @PostMapping
    public ResponseEntity<AcquisitionSessionDto> createSession(@RequestBody AcquisitionRequestDto dto) {
        // Validate required fields before anything else, including identity resolution.
        if (dto.getCaseId() == null) {
            throw new IllegalArgumentException("caseId is required");
        }
        if (dto.getEvidenceId() == null) {
            throw new IllegalArgumentException("evidenceId is required");
        }
        // A blank method string is treated the same as a missing one, so "  " is rejected here.
        if (dto.getAcquisitionMethod() == null || dto.getAcquisitionMethod().isBlank()) {
            throw new IllegalArgumentException("acquisitionMethod is required");
        }

        // Scoped methods need a validated, normalized scope, which is also serialized to JSON for
        // the session. Sending a scope with any other method is an error instead of being silently
        // ignored.
        boolean scoped = AcquisitionScopeService.isScopedMethod(dto.getAcquisitionMethod());
        AcquisitionScopeDto scope = null;
        String scopeJson = null;
        if (scoped) {
            scope = scopeService.validateAndNormalize(dto.getAcquisitionMethod(), dto.getScope());
            scopeJson = scopeService.toJson(scope);
        } else if (dto.getScope() != null) {
            throw new IllegalArgumentException("scope is only supported for the structured acquisition methods "
                    + "(logical, file system, full file system)");
        }
        // Free-text source is mandatory only for non-scoped methods. For scoped methods any client
        // value is replaced further down by the summary built from the scope.
        String source = dto.getSource();
        if (!scoped && (source == null || source.isBlank())) {
            throw new IllegalArgumentException("source is required");
        }

        Case caseEntity = caseRepository.findById(dto.getCaseId())
                .orElseThrow(() -> new IllegalArgumentException("Case not found: " + dto.getCaseId()));
        Evidence evidence = evidenceRepository.findById(dto.getEvidenceId())
                .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + dto.getEvidenceId()));
        // deviceId is optional and null means no device. A deviceId that is supplied but unknown
        // is an error rather than being treated as absent.
        AndroidDevice device = dto.getDeviceId() == null ? null : deviceRepository.findById(dto.getDeviceId())
                .orElseThrow(() -> new IllegalArgumentException("Device not found: " + dto.getDeviceId()));

        // VERIFIED evidence is immutable; reject a new acquisition against it up front.
        if ("VERIFIED".equalsIgnoreCase(evidence.getIntegrityStatus())) {
            // The check ignores case, so an integrity status stored as "verified" also blocks a
            // new acquisition.
            throw new IllegalStateException("Evidence " + evidence.getEvidenceNumber()
                    + " is already VERIFIED and immutable. Register a new evidence item instead.");
        }

        // User-provided destination root, when present, must validate as READY.
        String destinationRoot = null;
        if (dto.getDestinationRoot() != null && !dto.getDestinationRoot().isBlank()) {
            FilesystemService.PathValidation validation =
                    filesystemService.validate(dto.getDestinationRoot());
            if (!"READY".equals(validation.status())) {
                throw new IllegalArgumentException("Destination root is not usable: " + validation.message());
            }
            // The normalized path from validation is stored, not the string the client sent.
            destinationRoot = validation.normalizedPath();
        }

        // The method is upper-cased before the prefix test, so "adb_backup" counts as ADB. Such a
        // method needs a device whose serial number is recorded.
        boolean adbMethod = dto.getAcquisitionMethod().toUpperCase().startsWith("ADB_");
        if (adbMethod && (device == null || device.getSerialNumber() == null)) {
            throw new IllegalArgumentException("ADB acquisition requires a detected Android device. "
                    + "Detect a device first, then select it.");
        }

        // For structured methods the source is built from the validated scope,
        // not taken from the client's free-text value.
        if (scoped) {
            // When a scoped method has no device, a null serial is passed, and the source summary
            // is built from the scope alone.
            source = scopeService.sourceSummary(device == null ? null : device.getSerialNumber(), scope);
        }

        // Resolve the acting examiner for the session record.
        ExaminerIdentity actor = identityProvider.currentIdentity();

        // These stay null when no device was selected. The chain-of-custody message further down
        // then reports an examiner import instead of a device.
        String deviceSnapshotJson = null;
        String deviceSnapshotSha256 = null;
        String deviceSummary = null;
        if (device != null) {
            DeviceDetectionService.DeviceSnapshot snapshot =
                    detectionService.snapshotDevice(device.getDeviceId());
            deviceSnapshotJson = snapshot.json();
            deviceSnapshotSha256 = snapshot.sha256();
            deviceSummary = snapshot.summary();
        }

        // The session starts QUEUED at progress 0 with a null destination. The saved instance is
        // kept because its generated acquisition id is needed for the audit records.
        AcquisitionSession session = sessionRepository.save(AcquisitionSession.builder()
                .caseEntity(caseEntity)
                .evidenceEntity(evidence)
                .androidDevice(device)
                .examiner(actor.actorLabel())
                .acquisitionMethod(dto.getAcquisitionMethod())
                .source(source)
                .destination(null)                       // not set when the session is created
                .destinationRoot(destinationRoot)        // user-provided root, nullable
                .scopeJson(scopeJson)                    // nullable - only structured methods carry scope
                .deviceSnapshotJson(deviceSnapshotJson)
                .deviceSnapshotSha256(deviceSnapshotSha256)
                .status(AcquisitionStatus.QUEUED)
                .progress(0)
                .createdAt(LocalDateTime.now())
                .build());

        // Record the acquisition method on the evidence item.
        evidence.setAcquisitionMethod(dto.getAcquisitionMethod());
        // The evidence item's acquisition method is overwritten each time, so it reflects the most
        // recently created session.
        evidenceRepository.save(evidence);

        // The event carries the source and the outcome message. The destination and hash arguments
        // are null because nothing has been acquired yet.
        chainOfCustodyService.logEvent(evidence, caseEntity, "ACQUISITION_SESSION_CREATED",
                source, null, null, "SUCCESS",
                "Acquisition session created using " + dto.getAcquisitionMethod()
                        + (deviceSummary == null
                        ? " (no device; examiner import)"
                        : " (device: " + deviceSummary + "; device snapshot sha256: " + deviceSnapshotSha256 + ")"));
        // This runs after the session is saved, because the checklist audit records are keyed by
        // the generated acquisition id.
        auditChecklists(session.getAcquisitionId(), dto);

        // Returns 201 with the freshly saved session, which is still QUEUED.
        return ResponseEntity.status(HttpStatus.CREATED).body(toDto(session));
    }

    /**
     * Execute a queued session. By default the job is submitted asynchronously
     * and 202 is returned; poll {@code GET /api/acquisition/{id}} for progress.
     * {@code ?wait=true} runs it synchronously and returns 200 on completion,
     * 400 otherwise. Either way the job runs outside a request transaction, so
     * the audit chain is not held for the whole acquisition.
     */
    @PostMapping("/{id}/execute")
    public ResponseEntity<AcquisitionSessionDto> execute(@PathVariable Long id,
                                                         @RequestParam(required = false, defaultValue = "false")
                                                         boolean wait) {
        // With wait=true the orchestrator runs the session on the request thread. Only a COMPLETED
        // result gives 200, and any other end state returns the same session body with 400.
        if (wait) {
            AcquisitionSession result = orchestrator.run(id);
            HttpStatus status = result.getStatus() == AcquisitionStatus.COMPLETED
                    ? HttpStatus.OK : HttpStatus.BAD_REQUEST;
            return ResponseEntity.status(status).body(toDto(result));
        }
        // The session is re-read after submission, so the 202 body shows whatever is stored at
        // that moment and may not yet reflect any progress.
        acquisitionJobService.submit(id);
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(toDto(requireSession(id)));
    }

    /**
     * Cancel an acquisition: cancels its job and hands the session to the
     * orchestrator with the given reason (default "Cancelled by examiner").
     */
    @PostMapping("/{id}/cancel")
    public AcquisitionSessionDto cancel(@PathVariable Long id,
                                        @RequestBody(required = false) Map<String, String> body) {
        // A missing body or "reason" key falls back to the default text. An empty string is not
        // null, so it is passed through unchanged.
        String reason = body == null ? null : body.get("reason");
        // The job service is told first and then the orchestrator records the cancellation. The
        // session is re-read so the response shows what the orchestrator saved.
        acquisitionJobService.cancelJob(id);
        orchestrator.cancel(id, reason == null ? "Cancelled by examiner" : reason);
        return toDto(requireSession(id));
    }

    /**
     * Prepare a session for resumption (optionally forced) and resubmit it.
     * Returns 202 because the resumed copy runs asynchronously (poll the session).
     */
    @PostMapping("/{id}/resume")
    @Transactional
    public ResponseEntity<AcquisitionSessionDto> resume(@PathVariable Long id,
                                                        @RequestBody(required = false) Map<String, Object> body) {
        // force is true only when the JSON value is a real boolean true. A string "true" fails
        // Boolean.TRUE.equals and counts as false.
        boolean force = body != null && Boolean.TRUE.equals(body.get("force"));
        // prepareResume runs before the same session id is resubmitted, so the job starts from the
        // state it has prepared.
        orchestrator.prepareResume(id, force);
        acquisitionJobService.submit(id);
        AcquisitionSessionDto dto = toDto(requireSession(id));
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(dto);
    }

    /**
     * Write dedicated audit records for the two checklist confirmations
     * (pre-acquisition preparation and media readiness).
     */
    private void auditChecklists(Long sessionId, AcquisitionRequestDto dto) {
        // Both audit records are always written. When a checklist was not sent, its items value is
        // "none".
        auditService.record("PREPARATION_CONFIRMED", "AcquisitionSession", sessionId,
                Map.of("items", confirmedCodes(dto.getPreparationConfirmations())));
        auditService.record("MEDIA_CONFIRMED", "AcquisitionSession", sessionId,
                Map.of("items", confirmedCodes(dto.getMediaConfirmations())));
    }

    /**
     * Formats confirmations as "code=yes|no [note]" joined by "; ". For example, codes A1
     * (confirmed, note " ok ") and B2 (not confirmed, no note) give "A1=yes [ok]; B2=no".
     */
    private String confirmedCodes(List<ChecklistConfirmationDto> confirmations) {
        if (confirmations == null || confirmations.isEmpty()) {
            return "none";
        }
        List<String> parts = new ArrayList<>();
        for (ChecklistConfirmationDto confirmation : confirmations) {
            // Null entries and entries without a code are skipped. If every entry is skipped, the
            // result falls back to "none" below.
            if (confirmation == null || confirmation.getCode() == null) {
                continue;
            }
            parts.add(confirmation.getCode()
                    + "=" + (confirmation.isConfirmed() ? "yes" : "no")
                    + (confirmation.getNote() == null || confirmation.getNote().isBlank() ? "" : " [" + confirmation.getNote().trim() + "]"));
        }
        return parts.isEmpty() ? "none" : String.join("; ", parts);
    }

    /**
     * Re-verify an acquired artefact for this session: read the acquired path
     * fresh from disk, hash it from scratch, and compare to the hash recorded
     * at acquisition and to the recorded source hash.
     */
    @PostMapping("/{id}/verify")
    public ResponseEntity<Map<String, Object>> verify(@PathVariable Long id) throws Exception {
        // There are three preconditions: a recorded SHA-256, a recorded destination, and a
        // destination that still exists on disk. Each one fails with IllegalArgumentException
        // before any hashing happens.
        AcquisitionSession session = requireSession(id);
        if (session.getSha256() == null || session.getSha256().isBlank()) {
            throw new IllegalArgumentException("No SHA-256 recorded for this acquisition session.");
        }
        if (session.getDestination() == null || session.getDestination().isBlank()) {
            throw new IllegalArgumentException("No destination recorded for this acquisition session.");
        }

        Path path = Paths.get(session.getDestination());
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Acquired artefact is missing from the evidence repository: " + path);
        }

        // A directory destination is hashed with the directory routine and a single file with the
        // file routine. Either way the hash is computed again from what is on disk now.
        String actualHash = Files.isDirectory(path)
                ? hashService.calculateDirectorySha256(path)
                : hashService.calculateSha256(path);

        // Verified requires both: the stored copy still matches the recorded hash,
        // and it matches the source hash recorded at acquisition.
        boolean stable   = actualHash.equalsIgnoreCase(session.getSha256());
        // A missing or blank source hash makes this false even when the stored copy is unchanged.
        // For example, a matching recorded hash with sourceHash null gives stable=true,
        // sourceCompared=false.
        boolean sourceCompared = session.getSourceHash() != null
                && !session.getSourceHash().isBlank()
                && session.getSourceHash().equalsIgnoreCase(actualHash);
        // Both conditions must hold. The combination stable=true, sourceCompared=false therefore
        // counts as not verified.
        boolean verified = stable && sourceCompared;
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);

        // The session's verifiedAt is stamped on every run, whatever the outcome, so it records
        // the last check rather than the last success.
        session.setVerifiedAt(now);
        sessionRepository.save(session);

        // The evidence item always passes through VERIFYING before any final status, so a later
        // transition to VERIFIED or FAILED_VERIFICATION never starts from another state.
        if (session.getEvidenceEntity() != null) {
            Evidence evidence = session.getEvidenceEntity();
            if (!"VERIFYING".equals(evidence.getIntegrityStatus())) {
                evidenceService.transitionIntegrity(evidence, "VERIFYING", "re-verification started");
            }
            if (verified) {
                // Only a successful check sets the evidence item's verifiedAt. A failed or
                // inconclusive run leaves its previous value in place.
                evidence.setVerifiedAt(now);
                evidenceService.transitionIntegrity(evidence, "VERIFIED",
                        "re-verification: stored copy matches recorded and source hashes");
            } else if (!stable) {
                evidenceService.transitionIntegrity(evidence, "FAILED_VERIFICATION",
                        "re-verification: stored copy no longer matches the recorded hash");
                // A separate INTEGRITY_FAILURE record with both hashes is written only when the
                // stored copy has changed, not for the missing-source case.
                auditService.record("INTEGRITY_FAILURE", "Evidence", evidence.getEvidenceId(),
                        Map.of("algorithm", "SHA-256", "recordedHash", String.valueOf(session.getSha256()),
                                "actualHash", actualHash));
            }
            // stable but no source match: stays VERIFYING - not a known failure,
            // but not positive proof of integrity either.
            evidenceRepository.save(evidence);
        }
        // The custody event is FAILED in both non-verified cases. Its message tells a changed copy
        // apart from one that is unchanged but has no source comparison.
        chainOfCustodyService.logEvent(session.getEvidenceEntity(), session.getCaseEntity(),
                "HASH_VERIFIED", session.getSource(), session.getDestination(), actualHash,
                verified ? "SUCCESS" : "FAILED",
                verified ? "SHA-256 verification successful"
                        : !stable
                        ? "SHA-256 verification FAILED - acquired artefact does not match the recorded hash"
                        : "Stored copy is unchanged, but no source comparison was recorded at acquisition, so evidence cannot be marked VERIFIED");
        // Every value is converted to a string before it goes into Map.of, which rejects null
        // values.
        auditService.record("VERIFICATION", "AcquisitionSession", session.getAcquisitionId(),
                Map.of("verified", String.valueOf(verified), "stable", String.valueOf(stable),
                        "sourceCompared", String.valueOf(sourceCompared),
                        "algorithm", "SHA-256",
                        "recordedHash", String.valueOf(session.getSha256()),
                        "actualHash", actualHash));

        // LinkedHashMap rather than Map.of: sourceHash and verificationMethod may be null.
        Map<String, Object> body = new LinkedHashMap<>();
        // The response echoes the three flags alongside both recorded hashes and the fresh one, so
        // a client can see why verified is false.
        body.put("verified", verified);
        body.put("stable", stable);
        body.put("sourceCompared", sourceCompared);
        body.put("algorithm", "SHA-256");
        body.put("recordedHash", session.getSha256());
        body.put("sourceHash", session.getSourceHash());
        body.put("actualHash", actualHash);
        body.put("verificationMethod", session.getVerificationMethod());
        // The timestamp is in UTC, so its string form ends in a "Z" offset.
        body.put("verifiedAt", now.toString());
        body.put("path", path.toString());
        return ResponseEntity.ok(body);
    }

    /**
     * This is the single lookup used by every id-based endpoint. Callers get either an entity or
     * an IllegalArgumentException naming the id.
     */
    private AcquisitionSession requireSession(Long id) {
        return sessionRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Acquisition session not found: " + id));
    }

    /**
     * Case, evidence and device links are read only when present. The session status itself must
     * not be null, because its name is taken directly. jobState is derived from the status, and
     * deviceSummary is recomputed from the current device record rather than taken from the
     * snapshot stored at creation.
     */
    private AcquisitionSessionDto toDto(AcquisitionSession session) {
        return AcquisitionSessionDto.builder()
                .acquisitionId(session.getAcquisitionId())
                .caseId(session.getCaseEntity() != null ? session.getCaseEntity().getCaseId() : null)
                .caseNumber(session.getCaseEntity() != null ? session.getCaseEntity().getCaseNumber() : null)
                .caseExaminer(session.getCaseEntity() != null ? session.getCaseEntity().getExaminer() : null)
                .evidenceId(session.getEvidenceEntity() != null ? session.getEvidenceEntity().getEvidenceId() : null)
                .evidenceNumber(session.getEvidenceEntity() != null ? session.getEvidenceEntity().getEvidenceNumber() : null)
                .deviceId(session.getAndroidDevice() != null ? session.getAndroidDevice().getDeviceId() : null)
                .deviceSerial(session.getAndroidDevice() != null ? session.getAndroidDevice().getSerialNumber() : null)
                .deviceSummary(session.getAndroidDevice() != null
                        ? DeviceDetectionService.summarize(session.getAndroidDevice()) : null)
                .deviceSnapshotSha256(session.getDeviceSnapshotSha256())
                .examiner(session.getExaminer())
                .acquisitionMethod(session.getAcquisitionMethod())
                .source(session.getSource())
                .destination(session.getDestination())
                .startTime(session.getStartTime())
                .endTime(session.getEndTime())
                .status(session.getStatus().name())
                .jobState(AcquisitionJobState.from(session.getStatus()).name())
                .progress(session.getProgress())
                .toolVersion(session.getToolVersion())
                .filesAttempted(session.getFilesAttempted())
                .filesSucceeded(session.getFilesSucceeded())
                .filesFailed(session.getFilesFailed())
                .bytesAcquired(session.getBytesAcquired())
                .currentOperation(session.getCurrentOperation())
                .destinationRoot(session.getDestinationRoot())
                .scopeJson(session.getScopeJson())
                .acquisitionSummaryJson(session.getAcquisitionSummaryJson())
                .failureCode(session.getFailureCode())
                .manifestPath(session.getManifestPath())
                .manifestSha256(session.getManifestSha256())
                .pauseCount(session.getPauseCount())
                .lastDisconnectAt(session.getLastDisconnectAt())
                .disconnectReason(session.getDisconnectReason())
                .categoryStatsJson(session.getCategoryStatsJson())
                .sourceHash(session.getSourceHash())
                .verificationMethod(session.getVerificationMethod())
                .verifiedAt(session.getVerifiedAt())
                .errorMessage(session.getErrorMessage())
                .sha256(session.getSha256())
                .createdAt(session.getCreatedAt())
                .build();
    }
}
