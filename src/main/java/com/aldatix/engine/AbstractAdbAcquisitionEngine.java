/*
 * Supplies the shared session and evidence bookkeeping that concrete ADB engines build on. Each
 * save here goes through persist, which first runs adoptStoredOutcome so that a terminal status
 * committed elsewhere, such as an examiner CANCELLED, replaces this worker's in-memory status
 * before it is written. transition does the same reconciliation before checking the move with
 * EvidenceStateMachine. On a disconnect, pauseForDisconnect either stores a JSON checkpoint of the
 * staged files and marks the session PAUSED_DISCONNECTED, or aborts once the pause count passes
 * MAX_PAUSES; both paths throw AcquisitionPausedException. failSession and
 * transitionEvidenceAfterFailure cover other failures, and writeManifest records the manifest path
 * and digest on the session.
 */
package com.aldatix.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.Evidence;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.service.AcquisitionFailureClassifier;
import com.aldatix.service.AcquisitionFailureCode;
import com.aldatix.service.AcquisitionFileTracker;
import com.aldatix.service.AcquisitionManifestService;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.ChunkatVersion;
import com.aldatix.service.EvidenceService;
import com.aldatix.service.EvidenceStateMachine;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.EvidenceVerificationService;
import com.aldatix.service.FileTypeSniffer;
import com.aldatix.service.HashService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared plumbing of the ADB acquisition engines: session persistence and
 * status reconciliation, final-store placement, manifest writing, the
 * disconnect/pause/abort lifecycle, checkpoint handling, failure/evidence-status
 * bookkeeping, and the utility helpers.
 */
public abstract class AbstractAdbAcquisitionEngine {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractAdbAcquisitionEngine.class);

    protected final HashService hashService;
    protected final ChainOfCustodyService chainOfCustodyService;
    protected final AcquisitionSessionRepository sessionRepository;
    protected final EvidenceStorageService storageService;
    protected final AdbCommandRunner adbCommandRunner;
    protected final EvidenceVerificationService verificationService;
    protected final EvidenceService evidenceService;
    protected final AuditService auditService;
    protected final AcquisitionManifestService manifestService;
    protected final ObjectMapper objectMapper;

    /** How many disconnect pauses a session may take before it is aborted. */
    static final int MAX_PAUSES = 5;

    protected AbstractAdbAcquisitionEngine(HashService hashService,
                                           ChainOfCustodyService chainOfCustodyService,
                                           AcquisitionSessionRepository sessionRepository,
                                           EvidenceStorageService storageService,
                                           AdbCommandRunner adbCommandRunner,
                                           EvidenceVerificationService verificationService,
                                           EvidenceService evidenceService,
                                           AuditService auditService,
                                           AcquisitionManifestService manifestService,
                                           ObjectMapper objectMapper) {
        this.hashService = hashService;
        this.chainOfCustodyService = chainOfCustodyService;
        this.sessionRepository = sessionRepository;
        this.storageService = storageService;
        this.adbCommandRunner = adbCommandRunner;
        this.verificationService = verificationService;
        this.evidenceService = evidenceService;
        this.auditService = auditService;
        this.manifestService = manifestService;
        this.objectMapper = objectMapper;
    }

    /**
     * Reconciles before saving, so a save from this worker cannot overwrite a stored terminal
     * status with a stale running one; the result is whatever the repository's save returns.
     */
    protected AcquisitionSession persist(AcquisitionSession session) {
        adoptStoredOutcome(session);
        return sessionRepository.save(session);
    }

    /**
     * Transitions the session's in-memory status, but first reconciles with the
     * stored row: an operator CANCELLED (or another durable terminal decision)
     * committed in another transaction must not be clobbered by a job that was
     * still running. If the stored session is terminal while this worker's copy
     * is not, the stored outcome wins and the in-memory copy adopts it.
     */
    protected void transition(AcquisitionSession session, AcquisitionStatus to) {
        if (adoptStoredOutcome(session)) {
            logger.info("Session {} already terminal in storage ({}); keeping that outcome",
                    session.getAcquisitionId(), session.getStatus());
        }
        // The check runs from the possibly adopted status, so a move out of a stored terminal
        // status is judged against that status; if the assertion throws, the status is left
        // unchanged.
        EvidenceStateMachine.assertSessionTransition(session.getStatus(), to);
        session.setStatus(to);
    }

    /**
     * If the stored row is a durable terminal that this worker's in-memory copy
     * has not yet observed, adopt the stored status and outcome fields into the
     * in-memory session. Returns true when the stored outcome was adopted.
     */
    protected boolean adoptStoredOutcome(AcquisitionSession session) {
        // A session without an id has no stored row to compare with, so nothing is adopted.
        if (session.getAcquisitionId() == null) {
            return false;
        }
        AcquisitionSession stored;
        try {
            // Lookup errors are swallowed below, so persist and transition still proceed when the
            // repository cannot answer.
            stored = sessionRepository.findById(session.getAcquisitionId()).orElse(null);
        } catch (Exception lookupError) {
            // A reconciliation lookup must never wedge the normal path.
            logger.debug("Stored session {} unavailable for reconciliation: {}",
                    session.getAcquisitionId(), lookupError.getMessage());
            return false;
        }
        // When the repository hands back this same instance there is no separate stored copy to
        // reconcile.
        if (stored == null || stored == session) {
            return false;
        }
        AcquisitionStatus storedStatus = stored.getStatus();
        // Two cases adopt: a stored CANCELLED always wins over any other worker status, even a
        // terminal one such as FAILED, and any stored terminal wins over a non-terminal worker
        // status; a stored COMPLETED against a worker FAILED matches neither, so the worker's
        // FAILED stands.
        boolean examinerCancel = storedStatus == AcquisitionStatus.CANCELLED
                && session.getStatus() != AcquisitionStatus.CANCELLED;
        boolean workerStale = EvidenceStateMachine.isTerminal(storedStatus)
                && !EvidenceStateMachine.isTerminal(session.getStatus());
        if (!examinerCancel && !workerStale) {
            return false;
        }
        // Only status, error message, failure code, end time and current operation are copied;
        // counters, progress and hashes keep the worker's values.
        session.setStatus(storedStatus);
        session.setErrorMessage(stored.getErrorMessage());
        session.setFailureCode(stored.getFailureCode());
        session.setEndTime(stored.getEndTime());
        session.setCurrentOperation(stored.getCurrentOperation());
        return true;
    }

    /**
     * Moves the staged artefact into the case's original directory and returns
     * the final artefact path.
     */
    protected Path commitStaged(AcquisitionSession session, Evidence evidence, Path stagedArtefact) throws IOException {
        // The target directory comes from the case number, the evidence number and the storage
        // base for the session's destination root; the staged file keeps its file name.
        Path originalDir = storageService.originalDirectory(
                session.getCaseEntity().getCaseNumber(), evidence.getEvidenceNumber(),
                storageService.baseFor(session.getDestinationRoot()));
        // Set before the move, so if commitStaged throws, the session's current operation still
        // names the final-store step.
        session.setCurrentOperation("commit:final-store");
        return storageService.commitStaged(stagedArtefact,
                originalDir.resolve(stagedArtefact.getFileName().toString()));
    }

    /**
     * Writes the per-session manifest and persists its path/digest on the
     * session. The failure path passes {@code verified=false}.
     */
    protected void writeManifest(AcquisitionSession session, AcquisitionFileTracker tracker, boolean verified) throws Exception {
        // The verification section pairs the source hash with the session's SHA-256, and passes
        // verifiedAt as its string form or null when unset.
        AcquisitionManifestService.ManifestRecord record = manifestService.writeManifest(
                session, tracker.getFiles(), tracker.getFailures(),
                new AcquisitionManifestService.VerificationSection(
                        "SHA-256", session.getSourceHash(), session.getSha256(),
                        verified, session.getVerificationMethod(),
                        session.getVerifiedAt() == null ? null : session.getVerifiedAt().toString()));
        session.setManifestPath(record.path().toString());
        session.setManifestSha256(record.sha256());
        // Persisting here also reconciles, so a stored terminal outcome is adopted along with the
        // manifest fields.
        persist(session);
    }

    /** Best-effort manifest for a failed session; never masks the original error. */
    protected void writeManifestQuietly(AcquisitionSession session, AcquisitionFileTracker tracker) {
        // Every exception, including one from persist, is only logged, so the caller's own failure
        // handling continues.
        try {
            writeManifest(session, tracker, false);
        } catch (Exception manifestError) {
            logger.warn("Unable to write failure manifest for session {}: {}",
                    session.getAcquisitionId(), manifestError.getMessage());
        }
    }

    protected String resolveToolVersion(String serial) {
        try {
            // The version label comes from the ADB runner; on any exception the label is built
            // from null instead of failing the run.
            return ChunkatVersion.toolLabel(adbCommandRunner.adbVersion());
        } catch (Exception e) {
            logger.warn("Unable to determine ADB version: {}", e.getMessage());
            return ChunkatVersion.toolLabel(null);
        }
    }

    /**
     * Progress and category stats are not reset here, only the file and byte counters and the
     * current operation.
     */
    protected void resetCounters(AcquisitionSession session) {
        session.setFilesAttempted(0);
        session.setFilesSucceeded(0);
        session.setFilesFailed(0);
        session.setBytesAcquired(0L);
        session.setCurrentOperation(null);
    }

    protected void syncProgress(AcquisitionSession session, AcquisitionFileTracker tracker,
                                int baseProgress, int fileIndex, int fileCount) {
        session.setFilesAttempted(tracker.getAttempted());
        session.setFilesSucceeded(tracker.getSucceeded());
        session.setFilesFailed(tracker.getFailed());
        session.setBytesAcquired(tracker.getBytesAcquired());
        session.setCategoryStatsJson(tracker.categoryStatsJson());
        // File progress spans 60 points above baseProgress: with base 20, file 5 of 10 gives 20 +
        // round(0.5 × 60) = 50; Math.max avoids division by zero when fileCount is 0, and the
        // result is capped at 80, so base 30 with 10 of 10 gives 90, stored as 80.
        int progress = baseProgress + (int) Math.round(((double) fileIndex / Math.max(1, fileCount)) * 60);
        session.setProgress(Math.min(progress, 80));
        persist(session);
    }

    protected void throwIfCancelled() throws InterruptedException {
        // isInterrupted reads the flag without clearing it, so later checks in the same thread see
        // the cancellation too.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Acquisition job was cancelled by the examiner.");
        }
    }

    /** True when an exception looks like a mid-acquisition device disconnect. */
    protected static boolean isDisconnect(Exception e) {
        return AcquisitionFailureClassifier.classify(e) == AcquisitionFailureCode.DEVICE_DISCONNECTED;
    }

    /**
     * The session-consistent destination folder leaf across pauses. Taken from a
     * previous pause's checkpoint when present; otherwise derived from the remote
     * path with its slashes flattened to underscores.
     */
    protected String resumeDestRootName(AcquisitionSession session, String remotePath) {
        // A stored checkpoint's name wins so that a resumed run writes into the same folder as
        // before the pause; an unreadable checkpoint falls back to the derived name.
        if (session.getCheckpointJson() != null) {
            try {
                return readCheckpoint(session).getDestRootName();
            } catch (IOException e) {
                logger.warn("Ignoring unreadable checkpoint for destination naming: {}", e.getMessage());
            }
        }
        // Example: "/sdcard/DCIM/" loses the trailing slash, then the leading one, giving
        // "sdcard_DCIM"; "/" flattens to an empty string and becomes "device_root".
        String root = remotePath.replaceAll("/+$", "");
        String flat = root.replaceAll("^/+", "").replace('/', '_');
        return flat.isBlank() ? "device_root" : flat;
    }

    /** The session's stored checkpoint; throws when resume was requested without one. */
    protected AcquisitionCheckpoint readCheckpoint(AcquisitionSession session) throws IOException {
        String json = session.getCheckpointJson();
        // A blank checkpoint is treated the same as a missing one.
        if (json == null || json.isBlank()) {
            throw new IOException("Resume requested but no checkpoint is stored for session "
                    + session.getAcquisitionId());
        }
        try {
            return AcquisitionCheckpoint.fromJson(json);
        } catch (Exception e) {
            throw new IOException("Stored checkpoint is corrupt for session "
                    + session.getAcquisitionId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Disconnect lifecycle: durable checkpoint, PAUSED_DISCONNECTED status and an
     * examiner-visible error naming the reason; once the pause budget is exceeded
     * the session is aborted instead. Always throws
     * {@link AcquisitionPausedException}.
     */
    protected void pauseForDisconnect(AcquisitionSession session, Evidence evidence,
                                      AcquisitionFileTracker tracker, String serial,
                                      String destRootName, Exception cause) {
        // The reason is the exception message, or its class name when blank, cut to 900
        // characters.
        String reason = sanitizeMessage(cause);
        // The count is raised and stored before the budget check, so the aborting disconnect is
        // counted too: with MAX_PAUSES 5, the sixth disconnect aborts.
        int pauses = session.getPauseCount() + 1;
        session.setPauseCount(pauses);
        if (pauses > MAX_PAUSES) {
            // Abort path: no checkpoint is written, the session goes to ABORTED with an end time,
            // and custody and audit entries record the pause count.
            session.setFailureCode(AcquisitionFailureCode.DEVICE_DISCONNECTED.name());
            transition(session, AcquisitionStatus.ABORTED);
            session.setErrorMessage("Device disconnected repeatedly (pause " + pauses
                    + " exceeds budget " + MAX_PAUSES
                    + "); session aborted. Last cause: " + reason);
            session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            persist(session);
            chainOfCustodyService.logEvent(evidence, session.getCaseEntity(), "ACQUISITION_ABORTED",
                    session.getSource(), session.getDestination(), null, "ABORTED",
                    "Disconnect pause budget exceeded after " + pauses + " pauses. Last cause: " + reason);
            auditService.record("ACQUISITION_ABORTED", "AcquisitionSession", session.getAcquisitionId(),
                    Map.of("pauses", String.valueOf(pauses), "reason", reason));
            // Evidence integrity status is moved before the failure manifest is written with
            // verified=false.
            transitionEvidenceAfterFailure(evidence);
            writeManifestQuietly(session, tracker);
            // Even the abort ends in AcquisitionPausedException; the session's ABORTED status
            // tells it apart from a real pause.
            throw new AcquisitionPausedException("session aborted after " + pauses + " disconnect pauses", cause);
        }

        AcquisitionCheckpoint checkpoint = new AcquisitionCheckpoint();
        checkpoint.setDestRootName(destRootName);
        // The skipped flag records whether the tracker saw any per-file failures before the pause.
        checkpoint.setSkipped(tracker.hasFailures());
        checkpoint.setTotalBytes(tracker.getBytesAcquired());
        for (AcquisitionManifestService.AcquiredFileEntry file : tracker.getFiles()) {
            // Category and detection method are stored as names via String.valueOf, so a null
            // becomes "null"; categoryOf and methodOf map such unknown names back to OTHER_UNKNOWN
            // and UNKNOWN on resume.
            checkpoint.getCompleted().add(new AcquisitionCheckpoint.CompletedFile(
                    file.relativePath(), remoteOf(file.sourceRef(), serial), file.sha256(),
                    file.sizeBytes(), String.valueOf(file.category()), String.valueOf(file.detectionMethod())));
        }
        try {
            session.setCheckpointJson(AcquisitionCheckpoint.toJson(checkpoint));
        } catch (IOException e) {
            // A serialization failure stops the pause here, before the status changes, and leaves
            // the previous checkpoint JSON in place.
            throw new IllegalStateException("Unable to persist resume checkpoint: " + e.getMessage(), e);
        }
        session.setCategoryStatsJson(tracker.categoryStatsJson());
        // The checkpoint is set on the session first, so the single persist below saves the
        // checkpoint and the PAUSED_DISCONNECTED status together.
        transition(session, AcquisitionStatus.PAUSED_DISCONNECTED);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        session.setLastDisconnectAt(now);
        session.setDisconnectReason("[" + AcquisitionFailureCode.DEVICE_DISCONNECTED.name() + "] " + reason);
        session.setFailureCode(AcquisitionFailureCode.DEVICE_DISCONNECTED.name());
        session.setCurrentOperation("paused:waiting-for-device");
        session.setErrorMessage("Device disconnected at " + now.toInstant()
                + "; resume when the same device reconnects (pause " + pauses
                + " of " + MAX_PAUSES + ").");
        // Saved before the custody and audit entries, so those entries follow a committed pause.
        persist(session);

        chainOfCustodyService.logEvent(evidence, session.getCaseEntity(), "ACQUISITION_PAUSED",
                session.getSource(), session.getDestination(), null, "PAUSED",
                "Device disconnected at " + now.toInstant() + ": " + reason
                        + " (pause " + pauses + " of " + MAX_PAUSES + "). "
                        + tracker.getSucceeded() + " file(s) preserved in staging.");
        auditService.record("DEVICE_DISCONNECTED", "AcquisitionSession", session.getAcquisitionId(),
                Map.of("atUtc", now.toInstant().toString(), "reason", reason, "pauses", String.valueOf(pauses)));
        auditService.record("ACQUISITION_PAUSED", "AcquisitionSession", session.getAcquisitionId(),
                Map.of("pauses", String.valueOf(pauses), "stagedFiles", String.valueOf(tracker.getSucceeded())));
        // Reached on every non-abort path; callers catch this to stop the run without treating it
        // as an ordinary failure.
        throw new AcquisitionPausedException("device disconnected: " + reason, cause);
    }

    /**
     * Recovers the in-device path from a logical {@code adb://serial/path}
     * source reference; other non-blank references are returned as absolute
     * paths, and a missing one yields an empty string.
     */
    protected String remoteOf(String sourceRef, String serial) {
        String prefix = "adb://" + serial;
        if (sourceRef != null && sourceRef.startsWith(prefix)) {
            String remote = sourceRef.substring(prefix.length());
            return remote.startsWith("/") ? remote : "/" + remote;
        }
        if (sourceRef != null && !sourceRef.isBlank()) {
            return sourceRef.startsWith("/") ? sourceRef : "/" + sourceRef;
        }
        return "";
    }

    protected void updateEvidenceMetadata(AcquisitionSession session, String remoteFile) {
        Evidence evidence = session.getEvidenceEntity();
        // Only the first file acquired sets the name and path; later calls leave them alone, and
        // resolveSerial throws when no device with a serial is linked.
        if (evidence.getOriginalFilename() == null) {
            // The file name is the text after the last slash, or the whole string when there is
            // none.
            evidence.setOriginalFilename(remoteFile.substring(remoteFile.lastIndexOf('/') + 1));
            evidence.setOriginalPath("adb://" + resolveSerial(session) + remoteFile);
        }
    }

    protected FileTypeSniffer.Category categoryOf(String value) {
        // Parses a stored enum name back; null or an unknown name falls back to OTHER_UNKNOWN
        // rather than throwing.
        if (value == null) {
            return FileTypeSniffer.Category.OTHER_UNKNOWN;
        }
        try {
            return FileTypeSniffer.Category.valueOf(value);
        } catch (IllegalArgumentException e) {
            return FileTypeSniffer.Category.OTHER_UNKNOWN;
        }
    }

    protected FileTypeSniffer.DetectionMethod methodOf(String value) {
        // Same fallback as categoryOf, with UNKNOWN for null or unrecognised names.
        if (value == null) {
            return FileTypeSniffer.DetectionMethod.UNKNOWN;
        }
        try {
            return FileTypeSniffer.DetectionMethod.valueOf(value);
        } catch (IllegalArgumentException e) {
            return FileTypeSniffer.DetectionMethod.UNKNOWN;
        }
    }

    /**
     * The common failure path: keeps a stored terminal decision if there is one,
     * otherwise classifies the cause, records the sanitized error and failure
     * code on the session and marks it FAILED.
     */
    protected void failSession(AcquisitionSession session, Exception e) {
        // An adopted stored outcome is saved as is, without overwriting its error message or end
        // time.
        if (adoptStoredOutcome(session)) {
            // The examiner cancelled (or otherwise terminated) the session while
            // this worker was still running: keep that decision and do not
            // re-classify the run as FAILED.
            logger.info("Session {} failed after a stored terminal decision ({}): keeping it",
                    session.getAcquisitionId(), session.getStatus());
            persist(session);
            return;
        }
        // A session this worker already finished keeps its status; only a missing end time is
        // filled in.
        if (EvidenceStateMachine.isTerminal(session.getStatus())) {
            if (session.getEndTime() == null) {
                session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            }
            persist(session);
            return;
        }
        // A failure code set earlier, for example DEVICE_DISCONNECTED, is kept; only a blank one
        // is classified from the exception.
        if (session.getFailureCode() == null || session.getFailureCode().isBlank()) {
            session.setFailureCode(AcquisitionFailureClassifier.classify(e).name());
        }
        try {
            // If the state machine rejects FAILED, the status stays, but the error message and end
            // time below are still recorded.
            transition(session, AcquisitionStatus.FAILED);
        } catch (IllegalStateException transitionError) {
            logger.warn("Session {} already terminal, keeping status {}",
                    session.getAcquisitionId(), session.getStatus());
        }
        session.setErrorMessage(sanitizeMessage(e));
        session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
        persist(session);
    }

    /**
     * Moves evidence forward on the integrity lifecycle after a failed run: a
     * run that never verified becomes ACQUISITION_FAILED; a previously VERIFIED
     * digest steps back to VERIFYING so the stored copy gets re-verified.
     */
    protected void transitionEvidenceAfterFailure(Evidence evidence) {
        try {
            String status = evidence.getIntegrityStatus();
            // Any other integrity status is left as it is.
            if ("PENDING".equals(status) || "VERIFYING".equals(status)) {
                evidenceService.transitionIntegrity(evidence, "ACQUISITION_FAILED",
                        "acquisition threw before verification completed");
            } else if ("VERIFIED".equals(status)) {
                evidenceService.transitionIntegrity(evidence, "VERIFYING",
                        "failed re-acquisition; stored copy must be re-verified");
            }
        } catch (IllegalStateException transitionError) {
            logger.warn("Keeping evidence {} integrity status {}: {}", evidence.getEvidenceNumber(),
                    evidence.getIntegrityStatus(), transitionError.getMessage());
        }
    }

    protected String resolveSerial(AcquisitionSession session) {
        // Both the device and its serial number must be present; either missing throws.
        if (session.getAndroidDevice() != null && session.getAndroidDevice().getSerialNumber() != null) {
            return session.getAndroidDevice().getSerialNumber();
        }
        throw new IllegalStateException("No Android device is associated with this acquisition session.");
    }

    static String sanitizeMessage(Exception e) {
        String message = e.getMessage();
        // Example: an exception with no message yields its simple class name, such as
        // "NullPointerException".
        if (message == null || message.isBlank()) {
            message = e.getClass().getSimpleName();
        }
        // Capped at 900 characters, so stored error text stays bounded.
        return message.length() > 900 ? message.substring(0, 900) : message;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, negative bytes included: 0x0F gives "0f"
            // and -1 gives "ff", so the output has twice as many characters as the input has
            // bytes.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
