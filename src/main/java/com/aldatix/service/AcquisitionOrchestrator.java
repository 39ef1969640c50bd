package com.aldatix.service;

import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.dto.AndroidDeviceDto;
import com.aldatix.engine.AcquisitionEngine;
import com.aldatix.engine.AcquisitionPausedException;
import com.aldatix.engine.DeviceInterface;
import com.aldatix.engine.DeviceInterfaceRegistry;
import com.aldatix.repository.AcquisitionSessionRepository;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sequences the acquisition pipeline: look up the session, hand it to the
 * registered engine that supports the requested method, transition state via
 * {@link EvidenceStateMachine}, and write chain-of-custody events around the
 * job. Engines are injected as a list so new acquisition methods plug in
 * without changing this orchestrator.
 */
@Service
public class AcquisitionOrchestrator {

    private static final Logger logger = LoggerFactory.getLogger(AcquisitionOrchestrator.class);

    private final List<AcquisitionEngine> engines;

    private final AcquisitionSessionRepository sessionRepository;

    private final ChainOfCustodyService chainOfCustodyService;

    private final AuditService auditService;

    // Resume validates the reconnected device's identity against the
    // snapshot captured at acquisition start.
    private final DeviceDetectionService deviceDetectionService;

    // Chooses the best DeviceInterface for the device at dispatch time; the
    // choice is recorded in the chain-of-custody and audit events.
    private final DeviceInterfaceRegistry interfaceRegistry;

    public AcquisitionOrchestrator(List<AcquisitionEngine> engines,
                                   AcquisitionSessionRepository sessionRepository,
                                   ChainOfCustodyService chainOfCustodyService,
                                   AuditService auditService,
                                   DeviceDetectionService deviceDetectionService,
                                   DeviceInterfaceRegistry interfaceRegistry) {
        this.engines = engines;
        this.sessionRepository = sessionRepository;
        this.chainOfCustodyService = chainOfCustodyService;
        this.auditService = auditService;
        this.deviceDetectionService = deviceDetectionService;
        this.interfaceRegistry = interfaceRegistry;
    }

    /**
     * Returns the class names of all registered engines, for diagnostics. Individual
     * engines express which methods they accept via their {@code supports()} methods.
     */
    public List<String> supportedMethods() {
        return engines.stream().map(engine -> engine.getClass().getSimpleName()).toList();
    }

    /** Runs the acquisition tied to the given session through the matching engine. */
    public AcquisitionSession run(Long sessionId) {

        // Reload the session fresh so we see any external changes.
        AcquisitionSession session = sessionRepository.findById(sessionId)
                .orElseThrow(() -> new IllegalArgumentException("Acquisition session not found: " + sessionId));

        // Guard: do not schedule a job that is already in a terminal state.
        if (EvidenceStateMachine.isTerminal(session.getStatus())) {
            // Re-running a finished session would emit fresh start events for it, so it is refused
            // before anything is recorded.
            throw new IllegalStateException("Acquisition session " + sessionId + " is already terminal: " + session.getStatus());
        }

        // Resolve the best interface for this device at dispatch time; a
        // selection failure is logged and the job continues without one.
        String serial = session.getAndroidDevice() != null
                ? session.getAndroidDevice().getSerialNumber() : null;
        // Stays null when there is no device serial or selection fails. Events then show "none",
        // and the engine still runs.
        DeviceInterface selectedInterface = null;
        if (serial != null) {
            try {
                selectedInterface = interfaceRegistry.getBestInterface(
                        serial, session.getAcquisitionMethod());
                if (selectedInterface != null) {
                    logger.info("Selected interface {} for acquisition method {} on device {}",
                            selectedInterface.getKey(), session.getAcquisitionMethod(), serial);
                }
            } catch (Exception e) {
                logger.warn("Failed to select best interface for {}: {}", serial, e.getMessage());
            }
        }

        // Pick an engine that claims this method's support.
        AcquisitionEngine engine = resolveEngine(session.getAcquisitionMethod());
        logger.info("Executing acquisition session {} with {} (interface: {})",
                sessionId, engine.getClass().getSimpleName(),
                selectedInterface != null ? selectedInterface.getKey() : "none");
        // An unsupported method has already thrown in resolveEngine at this point, so it leaves no
        // start audit or custody event.
        auditService.record("ACQUISITION_START", "AcquisitionSession", sessionId,
                Map.of("method", String.valueOf(session.getAcquisitionMethod()),
                       "engine", engine.getClass().getSimpleName(),
                       "interface", selectedInterface != null ? selectedInterface.getKey() : "none"));

        // Wire the interface into the chain-of-custody evidence.
        chainOfCustodyService.logEvent(session.getEvidenceEntity(), session.getCaseEntity(),
                "ACQUISITION_STARTED", session.getSource(), null, null, "IN_PROGRESS",
                "Acquisition job started via " + session.getAcquisitionMethod()
                        + " using " + engine.getClass().getSimpleName()
                        + (selectedInterface != null ? " over " + selectedInterface.getLabel() : "")
                        + (session.getAndroidDevice() != null
                        ? " on device " + session.getAndroidDevice().getSerialNumber() : ""));

        // Only engine.acquire is guarded. A failure while writing the start events above
        // propagates without an ACQUISITION_FAILED audit.
        try {
            // The engine owns the details of actually acquiring bytes and writing them.
            AcquisitionSession completed = engine.acquire(session);
            // chain-of-custody + audit completion events only fire on a
            // COMPLETED outcome.
            if (completed.getStatus() == AcquisitionStatus.COMPLETED) {
                // Any other returned status is handed back without completion events; the engine
                // is taken to have stored it. A custody event that fails to write is logged, and the
                // completion audit is still recorded.
                try {
                    chainOfCustodyService.logEvent(completed.getEvidenceEntity(), completed.getCaseEntity(),
                            "ACQUISITION_COMPLETED", completed.getSource(), completed.getDestination(),
                            completed.getSha256(), "SUCCESS", "Acquisition session finished with status " + completed.getStatus()
                                    + (selectedInterface != null ? " over " + selectedInterface.getLabel() : ""));
                } catch (Exception custodyFailure) {
                    logger.warn("Acquisition session {} completed, but its completion custody event was not written",
                            sessionId, custodyFailure);
                }
                auditService.record("ACQUISITION_COMPLETED", "AcquisitionSession", sessionId,
                        Map.of("status", String.valueOf(completed.getStatus()),
                               "sha256", String.valueOf(completed.getSha256()),
                               "interface", selectedInterface != null ? selectedInterface.getKey() : "none"));
            } else {
                logger.info("Acquisition session {} returned with stored outcome {}; completion events not recorded",
                        sessionId, completed.getStatus());
            }
            return completed;
        } catch (AcquisitionPausedException paused) {
            // Not a failure: report the stored paused session back without
            // recording ACQUISITION_FAILED.
            logger.info("Acquisition session {} paused: {}", sessionId, paused.getMessage());
            // The engine signals a pause by exception, not by returning the session, so the stored
            // state is re-read.
            return sessionRepository.findById(sessionId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Acquisition session " + sessionId + " disappeared after pause", paused));
        } catch (Exception e) {
            logger.warn("Acquisition session {} failed: {}", sessionId, e.getMessage());
            // A cancelled job is not recorded as a failure, nor is one already completed whose
            // completion records failed to write.
            AcquisitionSession outcome = sessionRepository.findById(sessionId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Acquisition session " + sessionId + " disappeared after failure", e));
            // The status is read from the reloaded session, because a concurrent cancel() may have
            // stored CANCELLED while the engine was failing.
            if (outcome.getStatus() != AcquisitionStatus.CANCELLED
                    && outcome.getStatus() != AcquisitionStatus.COMPLETED) {
                auditService.record("ACQUISITION_FAILED", "AcquisitionSession", sessionId,
                        Map.of("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(),
                               "interface", selectedInterface != null ? selectedInterface.getKey() : "none"));
            }
            // The exception is not rethrown. Callers must inspect the returned status to detect
            // failure.
            return outcome;
        }
    }

    /**
     * Authorizes resuming a PAUSED_DISCONNECTED session. Revalidates the
     * reconnected device's identity against the snapshot captured at
     * acquisition start. A device that is not detected is rejected; an identity
     * mismatch is rejected and audited unless the examiner confirms with
     * {@code force=true}, which is recorded on the evidence's chain of custody.
     *
     * @return the identity-match detail recorded at resume time
     */
    public String prepareResume(Long sessionId, boolean force) {
        AcquisitionSession session = sessionRepository.findById(sessionId)
                .orElseThrow(() -> new IllegalArgumentException("Acquisition session not found: " + sessionId));

        // Only a disconnect pause is resumable, because the identity check relies on the device
        // snapshot.
        if (session.getStatus() != AcquisitionStatus.PAUSED_DISCONNECTED) {
            throw new IllegalStateException("Only paused sessions can be resumed; session " + sessionId
                    + " is " + session.getStatus());
        }
        if (session.getAndroidDevice() == null || session.getAndroidDevice().getSerialNumber() == null) {
            throw new IllegalStateException("No Android device is associated with this acquisition session.");
        }

        String serial = session.getAndroidDevice().getSerialNumber();
        AndroidDeviceDto current;
        try {
            // Any detection error is treated as the device being absent.
            current = deviceDetectionService.describeDevice(serial);
        } catch (Exception e) {
            throw new IllegalStateException("Device " + serial + " is not currently detected; "
                    + "reconnect it before resuming.", e);
        }

        DeviceDetectionService.IdentityMatch match = DeviceDetectionService.checkIdentity(
                session.getDeviceSnapshotJson(), current);
        // A forced resume bypasses only the identity check, not the detection or status checks
        // above. A rejection is audited only when not forced.
        if (!match.matched() && !force) {
            auditService.record("RESUME_REJECTED", "AcquisitionSession", sessionId,
                    Map.of("reason", match.detail(), "serial", serial));
            throw new IllegalStateException("Device identity mismatch: " + match.detail()
                    + " Reconnect the original device, or resume with explicit examiner confirmation.");
        }

        // This authorises only. It does not change the session status or start an engine; that is
        // left to the caller.
        auditService.record("DEVICE_RECONNECTED", "AcquisitionSession", sessionId,
                Map.of("serial", serial, "identityDetail", match.detail(), "forced", String.valueOf(force)));
        chainOfCustodyService.logEvent(session.getEvidenceEntity(), session.getCaseEntity(),
                "ACQUISITION_RESUMED", session.getSource(), session.getDestination(),
                null, "IN_PROGRESS",
                "Resume authorized for paused session" + (force
                        ? " with explicit examiner confirmation despite: " + match.detail()
                        : "; " + match.detail()));
        auditService.record("ACQUISITION_RESUMED", "AcquisitionSession", sessionId,
                Map.of("forced", String.valueOf(force), "identityDetail", match.detail()));
        return match.detail();
    }

    /**
     * Cancels an acquisition and leaves the session in a CANCELLED state.
     * Files already written to disk are not rolled back — only orchestration stops.
     */
    public void cancel(Long sessionId, String reason) {
        AcquisitionSession session = sessionRepository.findById(sessionId)
                .orElseThrow(() -> new IllegalArgumentException("Acquisition session not found: " + sessionId));

        // Rejects a transition the state machine does not allow.
        EvidenceStateMachine.assertSessionTransition(session.getStatus(), AcquisitionStatus.CANCELLED);

        // The state is persisted before the events below, so a failure while logging still leaves
        // the session CANCELLED.
        session.setStatus(AcquisitionStatus.CANCELLED);
        session.setErrorMessage(reason);
        session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
        sessionRepository.save(session);

        // A custody event needs both case and evidence, while the audit record is always written.
        if (session.getEvidenceEntity() != null && session.getCaseEntity() != null) {
            chainOfCustodyService.logEvent(session.getEvidenceEntity(), session.getCaseEntity(),
                    "ACQUISITION_CANCELLED", session.getSource(), session.getDestination(), null,
                    "CANCELLED", reason);
        }
        auditService.record("ACQUISITION_CANCELLED", "AcquisitionSession", sessionId,
                Map.of("reason", reason == null ? "" : reason));
    }

    /**
     * Picks the engine whose {@code supports} returns true for the given
     * method. Throws if nothing matches — the method is either unknown or
     * unimplemented.
     */
    private AcquisitionEngine resolveEngine(String method) {
        // With several matching engines, the first in injection order wins.
        return engines.stream()
                .filter(engine -> engine.supports(method))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported acquisition method: " + method));
    }
}
