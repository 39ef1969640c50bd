/*
 * Acquires one artefact from an ADB-connected feature phone: a header plus the device's verbatim
 * property dump, written as device-info.txt. acquire first checks that ADB reports the device as
 * authorized and that the live catalog classification is MATCHED. It then reads the properties,
 * writes the file into a per-acquisition staging folder, hashes it, commits it and logs custody
 * and audit events. The session moves through PREPARING, ACQUIRING, HASHING, VERIFYING and
 * COMPLETED and is saved at each stage, and the manifest is written afterwards. Packaging runs
 * last and cannot fail the acquisition, while any earlier exception marks the session failed and
 * is rethrown.
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.Evidence;
import com.aldatix.engine.AbstractAdbAcquisitionEngine;
import com.aldatix.engine.AcquisitionEngine;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.service.AcquisitionFileTracker;
import com.aldatix.service.AcquisitionManifestService;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.ChunkatCapabilityProvider;
import com.aldatix.service.EvidencePackagerService;
import com.aldatix.service.EvidenceService;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.EvidenceVerificationService;
import com.aldatix.service.FileTypeSniffer;
import com.aldatix.service.HashService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logical ADB acquisition for supported feature phones.
 *
 * <p>The implemented scope is a single capability: the captured artefact
 * is {@code device-info.txt} (verbatim {@code adb shell getprop} output). No
 * files-for-transfer capture, no {@code /sdcard} access, no app databases. The
 * device is re-classified against the catalog immediately before acquisition;
 * an unverified or ambiguous device is not acquired.</p>
 *
 * <p>Integrity statement: the device-side property snapshot has no independent
 * source hash (the source is not a file). The engine stores the SHA-256 of the
 * captured {@code device-info.txt} and records a limitation audit event explicitly
 * naming the reduced verification scope.</p>
 */
@Component
public class FeaturePhoneAdbAcquisitionEngine extends AbstractAdbAcquisitionEngine implements AcquisitionEngine, ChunkatCapabilityProvider {
    /**
     * Used to log acquisition failures and the packaging problems that are deliberately swallowed.
     */
    private static final Logger logger = LoggerFactory.getLogger(FeaturePhoneAdbAcquisitionEngine.class);

    /** The single implemented artefact. */
    static final String ARTEFACT_NAME = "device-info.txt";
    /** Stable logical path marker for the device-info artefact (non-filesystem). */
    static final String SOURCE_REF = "props-snapshot";

    /**
     * Used only after the session is COMPLETED, inside packageCompletedSession.
     */
    private final EvidencePackagerService packagerService;
    /**
     * Supplies both the pre-capture classification and the property dump that becomes the
     * artefact.
     */
    private final FeaturePhoneAdbDeviceService adbDeviceService;

    /**
     * Ten collaborators go to the shared ADB engine base class; only the packager and the
     * feature-phone device service are kept here.
     */
    public FeaturePhoneAdbAcquisitionEngine(HashService hashService,
                                      ChainOfCustodyService chainOfCustodyService,
                                      AcquisitionSessionRepository sessionRepository,
                                      EvidenceStorageService storageService,
                                      AdbCommandRunner adbCommandRunner,
                                      EvidenceVerificationService verificationService,
                                      EvidenceService evidenceService,
                                      AuditService auditService,
                                      AcquisitionManifestService manifestService,
                                      ObjectMapper objectMapper,
                                      EvidencePackagerService packagerService,
                                      FeaturePhoneAdbDeviceService adbDeviceService) {
        super(hashService, chainOfCustodyService, sessionRepository, storageService,
                adbCommandRunner, verificationService, evidenceService, auditService,
                manifestService, objectMapper);
        this.packagerService = packagerService;
        this.adbDeviceService = adbDeviceService;
    }

    @Override
    public boolean supports(String acquisitionMethod) {
        // The match ignores case, so "feature_phone_adb_logical" is accepted as well; a null
        // method yields false.
        return "FEATURE_PHONE_ADB_LOGICAL".equalsIgnoreCase(acquisitionMethod);
    }

    @Override
    public Set<String> implementedCapabilities() {
        // Exactly one capability is advertised, matching the single artefact this engine writes.
        return Set.of("FEATURE_PHONE_DEVICE_INFO_CAPTURE");
    }

    @Override
    public AcquisitionSession acquire(AcquisitionSession session) throws Exception {
        Evidence evidence = session.getEvidenceEntity();
        // The serial is resolved outside the try block, so an exception here propagates without
        // the failure handling, manifest or custody event below.
        String serial = resolveSerial(session);
        // The tracker accumulates attempt and success records that feed progress, the manifest
        // and, on failure, the quiet manifest write.
        AcquisitionFileTracker tracker = new AcquisitionFileTracker();
        try {
            transition(session, AcquisitionStatus.PREPARING);
            session.setStartTime(OffsetDateTime.now(ZoneOffset.UTC));
            session.setToolVersion(resolveToolVersion(serial));
            session.setProgress(5);
            // The failure code and counters are cleared and saved so that values from an earlier
            // run of this session object do not persist into this one.
            session.setFailureCode(null);
            resetCounters(session);
            sessionRepository.save(session);

            // Live authorization + catalog re-check before any capture.
            String adbState;
            try {
                // The state is queried live rather than taken from any earlier listing, so a
                // device that was unplugged or revoked since then is caught here.
                adbState = adbCommandRunner.getState(serial);
            } catch (IOException stateError) {
                throw new IOException("ADB state could not be determined for " + serial
                        + ": " + stateError.getMessage());
            }
            // Only the exact ADB state "device" (any case) proceeds; "unauthorized", "offline" or
            // a null state all abort the acquisition.
            if (!"device".equalsIgnoreCase(adbState)) {
                throw new IOException("Device is not authorized for ADB (state: " + adbState
                        + "). Connect the device and accept its USB debugging prompt.");
            }
            // describeDevice performs its own getprop read, and only MATCHED passes; AMBIGUOUS and
            // UNKNOWN abort with the service's explanation in the message.
            FeaturePhoneAdbDeviceService.AdbDeviceView view = adbDeviceService.describeDevice(serial);
            if (!FeaturePhoneAdbDeviceService.STATE_MATCHED.equals(view.matchState())) {
                throw new IOException("Device not acquired: model classification is " + view.matchState()
                        + ". " + view.explanation());
            }

            // The evidence layout must exist before the staging directory is resolved inside it;
            // the staging folder is keyed by case, evidence and acquisition ID.
            Path base = storageService.baseFor(session.getDestinationRoot());
            storageService.prepareEvidenceLayout(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), base);
            Path staging = storageService.stagingDirectory(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), session.getAcquisitionId(), base);
            // Until commitStaged runs, the destination points at staging, so a failure recorded
            // before commit reports the staging path.
            session.setDestination(staging.toString());

            transition(session, AcquisitionStatus.ACQUIRING);
            session.setProgress(20);
            session.setCurrentOperation("capture:device-properties");
            sessionRepository.save(session);

            // Unlike the quiet read inside describeDevice, this read throws on failure, so an
            // empty dump cannot silently become the artefact.
            Map<String, String> props = adbDeviceService.readProps(serial);

            session.setCurrentOperation("capture:" + ARTEFACT_NAME);
            // The attempt is counted before the write, so a write failure still appears as an
            // attempted file in the manifest.
            tracker.noteAttempt();
            Path deviceInfo = staging.resolve(ARTEFACT_NAME);
            writeDeviceInfo(deviceInfo, session, serial, view, props);

            session.setCurrentOperation("hash:" + ARTEFACT_NAME);
            // The hash is taken from the file as written, header included, not from the raw
            // getprop output.
            String storedHash = hashService.calculateSha256(deviceInfo);
            long size = Files.size(deviceInfo);
            FileTypeSniffer.Classification classification =
                    FileTypeSniffer.classify(deviceInfo, ARTEFACT_NAME);
            tracker.noteSuccess(ARTEFACT_NAME, size, storedHash, 1,
                    "adb://" + serial + "/" + SOURCE_REF,
                    classification.category(), classification.method());
            evidence.setOriginalFilename(ARTEFACT_NAME);
            evidence.setOriginalPath("adb://" + serial + "/" + SOURCE_REF);
            evidence.setFileSize(size);
            evidence.setSha256(storedHash);
            // No source hash exists for a device-side property snapshot: there is
            // no independent party to compare against. The stored hash is the
            // capture fingerprint only; the limitation is recorded in the chain
            // of custody and the audit log.
            session.setSourceHash(null);
            session.setSha256(storedHash);
            // This marker is read back in the custody message and the audit record, so both name
            // the reduced verification scope.
            session.setVerificationMethod("STORED_REHASH_ONLY");
            syncProgress(session, tracker, 20, 1, 1);
            transition(session, AcquisitionStatus.HASHING);
            session.setProgress(85);
            sessionRepository.save(session);

            // The evidence integrity state moves to VERIFYING before the file leaves staging.
            transition(session, AcquisitionStatus.VERIFYING);
            session.setProgress(95);
            sessionRepository.save(session);
            evidenceService.transitionIntegrity(evidence, "VERIFYING",
                    "post-write verification of " + session.getAcquisitionMethod());
            // After commit the destination is the committed file path, and its parent folder is
            // what gets packaged later.
            Path committed = commitStaged(session, evidence, deviceInfo);
            session.setDestination(committed.toString());

            // The custody event carries the stored hash and states that the evidence stays PENDING
            // because there is no source comparison.
            chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                    "EVIDENCE_ACQUIRED",
                    "adb://" + serial + "/" + SOURCE_REF, session.getDestination(),
                    session.getSha256(), "SUCCESS",
                    "Feature-phone device-info capture (" + ARTEFACT_NAME + ") completed via "
                            + session.getAcquisitionMethod()
                            + "; device-side property snapshot has no independent source hash ("
                            + session.getVerificationMethod()
                            + "), so evidence stays PENDING until a source comparison is possible.");
            // String.valueOf keeps the map free of nulls, which Map.of would reject with an
            // exception.
            auditService.record("VERIFICATION_LIMITED", "AcquisitionSession",
                    session.getAcquisitionId(),
                    Map.of("algorithm", "SHA-256", "storedHash", String.valueOf(session.getSha256()),
                            "method", String.valueOf(session.getVerificationMethod())));
            // COMPLETED is saved before the manifest is written, so if writeManifest then throws,
            // the catch block sees COMPLETED and skips the failure custody event.
            transition(session, AcquisitionStatus.COMPLETED);
            session.setProgress(100);
            session.setCurrentOperation("done");
            session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            sessionRepository.save(session);
            writeManifest(session, tracker, false);
            // The acquisition (COMPLETED + manifest) is durable; packaging is
            // best-effort and a packaging failure never retracts the acquisition.
            // The artefact was committed out of staging into original/, so that folder is packaged.
            packageCompletedSession(session, Path.of(session.getDestination()).getParent());
            return sessionRepository.save(session);
        } catch (Exception e) {
            // Only the message is logged; the exception itself is rethrown below for the caller.
            logger.error("Feature-phone acquisition failed: {}", e.getMessage());
            failSession(session, e);
            // The manifest is attempted even on failure, using whatever the tracker recorded up to
            // that point.
            writeManifestQuietly(session, tracker);
            // The custody event and the evidence transition are skipped when the evidence or the
            // case is null, or when the session had already completed (a late manifest or save
            // failure); the exception is still rethrown.
            if (evidence != null && session.getCaseEntity() != null
                    && session.getStatus() != AcquisitionStatus.COMPLETED) {
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                        "ACQUISITION_FAILED", session.getSource(), session.getDestination(),
                        null, "FAILED", "[" + session.getFailureCode() + "] " + sanitizeMessage(e));
                // Runs only under the same evidence, case and non-COMPLETED guard as the custody
                // event.
                transitionEvidenceAfterFailure(evidence);
            }
            // The original exception is rethrown, so callers see the real cause after the session
            // has been marked failed.
            throw e;
        }
    }

    /**
     * Packages an already-COMPLETED session. Packaging is skipped when no
     * manifest path is recorded; a packaging failure is only logged. Afterwards
     * the session is saved with {@code currentOperation=done}. Never throws.
     */
    private void packageCompletedSession(AcquisitionSession session, Path staging) {
        try {
            Path base = storageService.baseFor(session.getDestinationRoot());
            Path metadataDir = storageService.metadataDirectory(
                    session.getCaseEntity().getCaseNumber(),
                    session.getEvidenceEntity().getEvidenceNumber(), base);
            String manifestPath = session.getManifestPath();
            // A null or blank manifest path skips packaging, but the second try block below still
            // saves the session with "done".
            if (manifestPath == null || manifestPath.isBlank()) {
                logger.warn("Skipping packaging for session {}: no manifest path recorded",
                        session.getAcquisitionId());
                return;
            }
            // The operation is shown as "finalize:package" while packaging runs; the block below
            // resets it to "done" whether or not packaging succeeds.
            session.setCurrentOperation("finalize:package");
            packagerService.packageSession(session, staging, Path.of(manifestPath), metadataDir);
        } catch (Exception packagingError) {
            logger.warn("Evidence packaging failed for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(packagingError));
        }
        // A separate try ensures that a failure to persist the final state is logged without
        // undoing the packaging result.
        try {
            session.setCurrentOperation("done");
            sessionRepository.save(session);
        } catch (Exception persistError) {
            logger.warn("Could not restore final state for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(persistError));
        }
    }

    /**
     * Builds the text used in custody events and warnings: a null or blank message falls back to
     * the exception's simple class name, and anything longer than 900 characters is cut, e.g. a
     * 1200-character message keeps its first 900.
     */
    private static String sanitizeMessage(Exception e) {
        String message = e.getMessage();
        if (message == null || message.isBlank()) {
            message = e.getClass().getSimpleName();
        }
        return message.length() > 900 ? message.substring(0, 900) : message;
    }

    /** Header plus property dump, human readable and parseable (`[key]: [value]`). */
    void writeDeviceInfo(Path target, AcquisitionSession session, String serial,
                         FeaturePhoneAdbDeviceService.AdbDeviceView view,
                         Map<String, String> props) throws IOException {
        // The header lines come first, then a "----" separator line, then one property per line in
        // the map's iteration order; with the map from readProps this is getprop order.
        StringBuilder content = new StringBuilder();
        content.append("Chunkat feature-phone device-info capture\n");
        content.append("session: ").append(session.getAcquisitionId()).append('\n');
        // A null case or evidence writes an empty value rather than failing the capture.
        content.append("case: ").append(session.getCaseEntity() == null ? "" : session.getCaseEntity().getCaseNumber()).append('\n');
        content.append("evidence: ").append(session.getEvidenceEntity() == null ? "" : session.getEvidenceEntity().getEvidenceNumber()).append('\n');
        // This timestamp is taken when the file is built, so it is later than the session start
        // time set in acquire.
        content.append("captured_at_utc: ").append(OffsetDateTime.now(ZoneOffset.UTC)).append('\n');
        content.append("tool: ").append(session.getToolVersion() == null ? "" : session.getToolVersion()).append('\n');
        content.append("transport: adb://").append(serial).append("/getprop (authorized)\n");
        content.append("catalog_classification: ").append(view.matchState()).append('\n');
        content.append("catalog_profile: ").append(view.modelProfileIds().isEmpty()
                ? "" : String.join(",", view.modelProfileIds())).append('\n');
        content.append("captured_format: [key]: [value]\n");
        content.append("----\n");
        // Each entry is written as "[key]: [value]", e.g. "[ro.product.model]: [X1]", the same
        // shape parseProps reads; values are written unescaped.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            content.append('[').append(entry.getKey()).append("]: [")
                    .append(entry.getValue()).append("]\n");
        }
        // Files.writeString with default options creates the file or truncates an existing one at
        // this path.
        Files.writeString(target, content.toString(), StandardCharsets.UTF_8);
    }
}
