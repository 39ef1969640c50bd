/*
 * Runs a scoped ADB acquisition of an Android device into a staging tree and publishes the result
 * as evidence. The acquire method drives the session through a fixed order of states: prepare or
 * resume, capability check, inventory, optional captures, per-file pulls, hashing, verification,
 * finalizing and completion, persisting the session after each step. One AcquisitionFileTracker
 * and one map of source-side hashes are threaded through every helper, and they later feed the
 * summary, the expected tree hash and the manifest. The stored tree hash is compared with a hash
 * built from device-side values, and that comparison decides whether the evidence is committed as
 * verified, failed, or committed as a limited completion. Per-file problems are recorded rather
 * than thrown; only disconnects (which pause), cancellation and whole-acquisition failures leave
 * the pull phase early.
 */
package com.aldatix.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionMethod;
import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.Evidence;
import com.aldatix.dto.AcquisitionScopeDto;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.service.AcquisitionFailureClassifier;
import com.aldatix.service.AcquisitionFailureCode;
import com.aldatix.service.AcquisitionFileTracker;
import com.aldatix.service.AcquisitionManifestService;
import com.aldatix.service.AcquisitionRetryPolicy;
import com.aldatix.service.AcquisitionScopeService;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.ChunkatCapabilityProvider;
import com.aldatix.service.DeviceInventoryService;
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
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Structured Android acquisition engine for the scoped ADB methods
 * (logical, filesystem and full filesystem).
 *
 * <p>Inventories the selected roots, pulls each file through
 * {@link AdbCommandRunner}, optionally runs text/APK/bugreport captures,
 * records per-file failures in the manifest instead of aborting, supports
 * pausing on disconnect and resuming from a checkpoint, verifies the stored
 * tree against a device-side hash when possible and finally hands the
 * session to the {@link EvidencePackagerService}.
 */
@Component
public class AndroidFileSystemAcquisitionEngine extends AbstractAdbAcquisitionEngine
        implements AcquisitionEngine, ChunkatCapabilityProvider {

    private static final Logger logger = LoggerFactory.getLogger(AndroidFileSystemAcquisitionEngine.class);

    /** Staging subdirectory holding non-pull collections (captures, bugreport). */
    static final String CAPTURES_DIR = "_captures";

    /** Timeout for bugreport generation. */
    static final long BUGREPORT_TIMEOUT_MS = 600_000L;

    /** Per-command timeout for the text collection captures. */
    private static final long CAPTURE_TIMEOUT_MS = 120_000L;

    /** Timeout for the device-information probe of the capability check. */
    private static final long CAPABILITY_TIMEOUT_MS = 15_000L;

    /**
     * Supplies the per-root file lists, denied-path gaps and enumeration errors that drive every
     * later phase.
     */
    private final DeviceInventoryService inventoryService;
    /**
     * Used only after the session has reached COMPLETED, to bundle the committed files with the
     * manifest.
     */
    private final EvidencePackagerService packagerService;

    public AndroidFileSystemAcquisitionEngine(HashService hashService,
                                              ChainOfCustodyService chainOfCustodyService,
                                              AcquisitionSessionRepository sessionRepository,
                                              EvidenceStorageService storageService,
                                              AdbCommandRunner adbCommandRunner,
                                              EvidenceVerificationService verificationService,
                                              EvidenceService evidenceService,
                                              AuditService auditService,
                                              AcquisitionManifestService manifestService,
                                              ObjectMapper objectMapper,
                                              DeviceInventoryService inventoryService,
                                              EvidencePackagerService packagerService) {
        super(hashService, chainOfCustodyService, sessionRepository, storageService,
                adbCommandRunner, verificationService, evidenceService, auditService,
                manifestService, objectMapper);
        this.inventoryService = inventoryService;
        this.packagerService = packagerService;
    }

    /**
     * Routing is delegated to the scope service, so any method it treats as scoped is handled
     * here.
     */
    @Override
    public boolean supports(String acquisitionMethod) {
        return AcquisitionScopeService.isScopedMethod(acquisitionMethod);
    }

    /**
     * Reports the three acquisition capability names this engine provides to
     * ChunkatCapabilityProvider callers.
     */
    @Override
    public Set<String> implementedCapabilities() {
        return Set.of("LOGICAL_ACQUISITION", "FILESYSTEM_ACQUISITION", "FULL_FILESYSTEM_ACQUISITION");
    }

    /**
     * Runs one whole acquisition for the session and returns the persisted session. The session
     * needs scope JSON with at least one root, plus evidence and case entities. A session in
     * PAUSED_DISCONNECTED resumes from its checkpoint instead of starting fresh. A disconnect
     * propagates as AcquisitionPausedException after a best-effort manifest write. Any other
     * exception fails the session, logs a custody event where that applies, and is rethrown.
     */
    @Override
    public AcquisitionSession acquire(AcquisitionSession session) throws Exception {
        Evidence evidence = session.getEvidenceEntity();
        String serial = resolveSerial(session);
        // A fresh tracker is created on each call. On resume, checkpointed files are re-registered
        // in it, so its counts cover both runs.
        AcquisitionFileTracker tracker = new AcquisitionFileTracker();
        // Resume mode is chosen only by the stored status. Every later branch that treats a
        // disconnect as a pause rather than a failure depends on this flag.
        boolean resuming = session.getStatus() == AcquisitionStatus.PAUSED_DISCONNECTED;
        // Keyed by the raw relative path, such as "_captures/sms/sms.txt". It is filled by
        // captures, APK pulls and kept checkpoint captures, and it is read only when the expected
        // tree hash is built.
        Map<String, String> sourceHashes = new HashMap<>();
        List<CaptureRecord> captures = new ArrayList<>();
        try {
            // Initialization or resume entry.
            if (resuming) {
                // Only the error fields from the paused run are cleared. Start time, tool version
                // and counters are left as they were, so the resumed run continues the earlier
                // record.
                transition(session, AcquisitionStatus.RESUMING);
                session.setFailureCode(null);
                session.setErrorMessage(null);
                session.setCurrentOperation("resume:verifying-checkpoint");
                persist(session);
            } else {
                // A fresh start stamps the start time and tool version once, then zeroes the
                // counters before any work is counted.
                transition(session, AcquisitionStatus.PREPARING);
                session.setStartTime(OffsetDateTime.now(ZoneOffset.UTC));
                session.setToolVersion(resolveToolVersion(serial));
                session.setProgress(5);
                session.setFailureCode(null);
                resetCounters(session);
                persist(session);
            }

            // Every scope problem surfaces as an IllegalStateException. The outer catch turns that
            // into a failed session, so a bad scope never reaches the device.
            AcquisitionScopeDto scope = scopeOf(session);
            // This name is provisional on resume: a checkpoint that recorded its own name replaces
            // it below, so staged paths line up with the earlier run.
            String destRootName = destRootNameFor(session, scope);

            transition(session, AcquisitionStatus.CAPABILITY_CHECK);
            session.setProgress(6);
            session.setCurrentOperation("capability-check:device-state");
            persist(session);
            // Must run before any storage is prepared. An unauthorized or unresponsive device
            // fails, or on resume pauses, without leaving a staging layout behind.
            capabilityCheck(session, evidence, tracker, serial, destRootName, resuming);

            Path base = storageService.baseFor(session.getDestinationRoot());
            storageService.prepareEvidenceLayout(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), base);
            Path staging = storageService.stagingDirectory(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), session.getAcquisitionId(), base);
            // The destination points at staging until a commit replaces it with the committed
            // location.
            session.setDestination(staging.toString());

            // ACQUIRING: inventory first - its gaps must exist before any pull decides.
            transition(session, AcquisitionStatus.ACQUIRING);
            session.setProgress(8);
            session.setCurrentOperation("inventory:roots");
            persist(session);
            // Excludes are applied during inventory. Every file the pull loop sees has therefore
            // already passed scope filtering.
            DeviceInventoryService.InventoryResult inventory =
                    inventoryService.inventory(serial, scope.getRoots(), scope.getExcludes());
            // Throws only when no selected root could be enumerated. Partial enumeration
            // continues, but it later rules out the source-tree comparison.
            requireSomeReadableRoot(session, evidence, tracker, serial, destRootName, inventory, scope);
            session.setProgress(18);
            // This first summary has no pull counters. The final one, written after the pull loop,
            // adds them.
            persistSummary(session, scope, inventory, captures, tracker, false);
            persist(session);

            // Labels become the first path segment of every relative path. Changing them would
            // stop checkpoint entries from matching on resume.
            Map<String, String> rootLabels = assignRootLabels(scope.getRoots());
            Path destRoot = staging.resolve(destRootName);
            Files.createDirectories(destRoot);

            // Resume reconciliation: keep only checkpointed files still on disk
            // whose hash matches.
            Set<String> completedRels = new HashSet<>();
            boolean skippedAny = false;
            // Counts inventoried device files only. Captures are excluded, so progress and the "no
            // files" checks below track the pull phase alone.
            long totalFiles = countRootFiles(inventory);
            // A resumed session without a checkpoint skips reconciliation and re-pulls everything.
            if (resuming && session.getCheckpointJson() != null) {
                AcquisitionCheckpoint checkpoint = readCheckpoint(session);
                // The skipped flag carries over from the earlier run. When it is set, the source
                // comparison is skipped and verification is limited to a stored rehash.
                skippedAny = checkpoint.isSkipped();
                // Reuse the prior destination root name so kept entries resolve
                // to the same staged paths.
                if (checkpoint.getDestRootName() != null && !checkpoint.getDestRootName().isBlank()) {
                    destRootName = checkpoint.getDestRootName();
                    destRoot = staging.resolve(destRootName);
                    Files.createDirectories(destRoot);
                }
                // Each kept entry is re-verified on disk. Anything missing, unresolvable, outside
                // the root or with a changed hash is left out of completedRels, so the loops below
                // pull it again.
                for (AcquisitionCheckpoint.CompletedFile kept : checkpoint.getCompleted()) {
                    Path staged;
                    try {
                        // This uses the same sanitizing and normalizing as the pull loop, so a
                        // kept entry resolves to exactly the path it was first written to.
                        staged = destRoot.resolve(DevicePathSanitizer.toStagedRelative(kept.relative()))
                                .normalize();
                    } catch (RuntimeException unresolvable) {
                        continue; // re-pull
                    }
                    if (!staged.startsWith(destRoot)) {
                        continue; // outside the staging root - re-pull
                    }
                    boolean intact = false;
                    try {
                        // Hashes are compared case-insensitively, so a checkpoint storing
                        // upper-case hex still matches a lower-case recomputation.
                        intact = Files.exists(staged)
                                && hashService.calculateSha256(staged).equalsIgnoreCase(kept.sha256());
                    } catch (Exception e) {
                        logger.warn("Checkpoint file {} changed or unreadable, re-pulling: {}",
                                kept.relative(), e.getMessage());
                    }
                    if (intact) {
                        completedRels.add(kept.relative());
                        // Kept files count as attempted and succeeded. They are recorded with zero
                        // attempts because nothing was pulled for them in this run.
                        tracker.noteAttempt();
                        tracker.noteSuccess(kept.relative(), kept.size(), kept.sha256(), 0,
                                "adb://" + serial + kept.remote(),
                                categoryOf(kept.category()),
                                methodOf(kept.detectionMethod()));
                        // A kept entry under the captures directory, including a kept APK, uses
                        // its checkpointed hash as its source hash, because captures are not
                        // re-hashed on the device during tree hashing.
                        if (kept.relative().startsWith(CAPTURES_DIR + "/")) {
                            sourceHashes.put(kept.relative(), kept.sha256());
                        }
                    }
                }
            }

            // Captures run only for the logical method; each is skipped when
            // already completed before a disconnect.
            if (AcquisitionMethod.ADB_LOGICAL_ACQUISITION.name().equalsIgnoreCase(session.getAcquisitionMethod())) {
                // This runs before the pull loop and writes under the same destination root.
                // Capture files are therefore part of the stored tree that is hashed later.
                runCaptures(session, serial, scope, destRoot, tracker, captures, sourceHashes, completedRels);
            }

            session.setProgress(20);
            persistSummary(session, scope, inventory, captures, tracker, false);
            persist(session);

            // Pull the inventoried files into the destination subtree.
            // Clamped so inventories above Integer.MAX_VALUE files do not wrap negative when
            // passed to progress.
            int totalWorkInt = (int) Math.min(totalFiles, Integer.MAX_VALUE);
            // Counts only files handled by the pull loop in this call. Files skipped as already
            // completed do not advance it.
            int processed = 0;
            // Staged paths already claimed (case-insensitive), so a later file
            // cannot overwrite an earlier one.
            Set<String> claimedStaged = new HashSet<>();
            for (DeviceInventoryService.RootInventory root : inventory.roots()) {
                String rootName = root.root();
                // A root without an assigned label falls back to its own spelling.
                String label = rootLabels.getOrDefault(rootName, rootName);
                for (DeviceInventoryService.FileEntry entry : root.files()) {
                    // Checked once per file, so a cancel request takes effect before the next pull
                    // starts.
                    throwIfCancelled();
                    // For example, entry "/sdcard/DCIM/a.jpg" under root "/sdcard" gives
                    // "DCIM/a.jpg". The root path itself, or a path outside it, gives null.
                    String relativeFromRoot = relativeUnder(entry.path(), rootName);
                    // Any name containing two consecutive dots is rejected here, not only a ".."
                    // segment. Each rejection is counted as an attempted, failed file.
                    if (relativeFromRoot == null || relativeFromRoot.contains("..")) {
                        // A path not under the selected root must not produce an evidence record.
                        tracker.noteAttempt();
                        tracker.noteFailure(entry.path(), AcquisitionFailureCode.UNEXPECTED,
                                "path escapes the staging root", 1);
                        continue;
                    }
                    // This label-prefixed raw path, for example "sdcard/DCIM/a.jpg", is the key
                    // used by completedRels, the tracker, checkpoints and the manifest.
                    String relative = label + "/" + relativeFromRoot;
                    // Already verified from the checkpoint. It is skipped without another attempt,
                    // since reconciliation counted it.
                    if (completedRels.contains(relative)) {
                        continue;
                    }
                    // Stage the name for the local filesystem; evidence rels,
                    // checkpoints and manifests keep the raw device path.
                    String stagedRelative;
                    try {
                        // The sanitizer may reject a path with IllegalArgumentException. Only that
                        // type is caught, so any other runtime error from it fails the whole
                        // acquisition.
                        stagedRelative = DevicePathSanitizer.toStagedRelative(relative);
                    } catch (IllegalArgumentException bad) {
                        // A path unrepresentable on the host is a per-file
                        // failure - it must not abort the entire acquisition.
                        tracker.noteAttempt();
                        tracker.noteFailure(entry.path(), AcquisitionFailureCode.UNEXPECTED,
                                "unsupported device path: " + bad.getMessage(), 1);
                        continue;
                    }
                    Path target;
                    try {
                        // Path.resolve can throw InvalidPathException, which is an
                        // IllegalArgumentException. A host-invalid name therefore becomes a
                        // per-file failure.
                        target = destRoot.resolve(stagedRelative).normalize();
                    } catch (IllegalArgumentException bad) {
                        tracker.noteAttempt();
                        tracker.noteFailure(entry.path(), AcquisitionFailureCode.UNEXPECTED,
                                "unsupported device path: " + bad.getMessage(), 1);
                        continue;
                    }
                    // Normalizing and then checking the prefix keeps any sanitized name that
                    // climbs out of the destination root from being written.
                    if (!target.startsWith(destRoot)) {
                        tracker.noteAttempt();
                        tracker.noteFailure(relative, AcquisitionFailureCode.UNEXPECTED,
                                "path escapes the staging root", 1);
                        continue;
                    }
                    // Two distinct device paths can stage to the same local
                    // path: neither file may silently overwrite the other.
                    if (!claimedStaged.add(stagedRelative.toLowerCase(Locale.ROOT))) {
                        tracker.noteAttempt();
                        tracker.noteFailure(entry.path(), AcquisitionFailureCode.UNEXPECTED,
                                "destination name collides with another acquired file: " + stagedRelative, 1);
                        continue;
                    }
                    // pullOne records success or failure itself. Only a pause, an interrupt or a
                    // cancellation propagates out of the loop.
                    pullOne(session, serial, entry.path(), relative, target, tracker,
                            evidence, destRootName, sourceHashes, entry.sizeBytes());
                    processed++;
                    // Progress runs upward from 20 as files are processed. The exact mapping
                    // belongs to syncProgress.
                    syncProgress(session, tracker, 20, processed, totalWorkInt);
                }
            }
            // The summary is rewritten with final pull counters before the result checks, so a
            // failure below still leaves complete counts on the session.
            persistSummary(session, scope, inventory, captures, tracker, true);
            syncProgress(session, tracker, 20, processed, totalWorkInt);

            // With an empty inventory, a successful capture is enough to pass this check. The
            // check below applies only when files were inventoried.
            if (totalFiles == 0 && tracker.getSucceeded() == 0) {
                throw new IOException("No readable files found under the selected roots.");
            }
            // Captures alone must not complete a files-less acquisition.
            if (totalFiles > 0 && deviceFileSuccesses(tracker) == 0) {
                throw new IOException("Every selected file failed to acquire ("
                        + tracker.getFailed() + " failure(s)); see manifest.");
            }

            // The device-tree source hash is only attempted when the inventory
            // is complete and every inventoried file was actually acquired.
            transition(session, AcquisitionStatus.HASHING);
            session.setProgress(85);
            session.setCurrentOperation("hash:source-tree");
            persist(session);
            // A root whose enumeration failed means the inventory is incomplete, so the source
            // comparison is not attempted.
            boolean anyRootFailed = inventory.roots().stream()
                    .anyMatch(DeviceInventoryService.RootInventory::enumerationFailed);
            String sourceHash = null;
            String verificationMethod = "STORED_REHASH_ONLY";
            // The comparison runs only when no file failed, no root failed, no denied paths were
            // recorded and no earlier run skipped files. Otherwise the source hash stays null and
            // the outcome can only be limited or failed.
            if (!skippedAny && !tracker.hasFailures() && !anyRootFailed && inventory.gaps().isEmpty()) {
                try {
                    throwIfCancelled();
                    // Throws IOException when any acquired device file lacks a device hash. The
                    // generic catch below turns that into STORED_REHASH_ONLY instead of a failure.
                    sourceHash = expectedTreeHash(serial, inventory, scope, rootLabels, tracker, sourceHashes);
                    verificationMethod = "ADB_REMOTE_SHA256_COMPARE";
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("Device source tree hash unavailable for session {}: {}",
                            session.getAcquisitionId(), e.getMessage());
                }
            } else {
                logger.info("Source comparison skipped for session {}: gaps={}, failures={}, resumeSkipped={}",
                        session.getAcquisitionId(), inventory.gaps().size(), tracker.getFailed(), skippedAny);
            }

            transition(session, AcquisitionStatus.VERIFYING);
            session.setProgress(95);
            persist(session);
            // The evidence integrity state moves to VERIFYING before any stored hash is computed,
            // so the record shows verification in progress.
            evidenceService.transitionIntegrity(evidence, "VERIFYING",
                    "post-write verification of " + session.getAcquisitionMethod());
            session.setCurrentOperation("verify:stored-tree");
            // Hash what is stored; with a source hash available the verifier
            // recomputes the stored hash and compares it against the source.
            String storedHash = hashService.calculateDirectorySha256(destRoot);
            // With a source hash present, the verifier's recomputed stored hash replaces the one
            // just computed, and its timestamp becomes the verification time.
            if (sourceHash != null) {
                EvidenceVerificationService.VerificationOutcome outcome =
                        verificationService.verifyAgainstSource(destRoot, true, sourceHash, verificationMethod);
                storedHash = outcome.storedHash();
                session.setVerifiedAt(outcome.verifiedAtUtc());
            } else {
                // No source comparison was possible, so no verification timestamp.
                session.setVerifiedAt(null);
            }
            session.setSourceHash(sourceHash);
            session.setSha256(storedHash);
            session.setVerificationMethod(verificationMethod);
            persist(session);

            // A hash mismatch is detected here, case-insensitively. A null source hash is never
            // verified.
            boolean verified = sourceHash != null && sourceHash.equalsIgnoreCase(storedHash);

            transition(session, AcquisitionStatus.FINALIZING);
            session.setProgress(97);
            session.setCurrentOperation("finalize:commit");
            persist(session);
            // originalFilename names the acquisition's root subtree only; the
            // manifest carries the full path records.
            evidence.setOriginalFilename(destRootName);
            evidence.setOriginalPath(session.getSource());
            // The total bytes acquired across all tracker entries, kept files and captures
            // included.
            evidence.setFileSize(tracker.getBytesAcquired());
            evidence.setSha256(storedHash);
            evidence.setSource("ADB_DEVICE");

            int gapCount = inventory.gaps().size();
            // There are three outcomes. A matching source is committed as VERIFIED. A mismatch is
            // left uncommitted and fails. No comparison at all is committed, but the evidence
            // integrity is not moved to VERIFIED.
            if (verified) {
                // The commit moves the tree out of staging. The returned path becomes the
                // destination, and packaging later uses that path's parent.
                Path committed = commitStaged(session, evidence, destRoot);
                session.setDestination(committed.toString());
                evidence.setAcquiredAt(OffsetDateTime.now(ZoneOffset.UTC));
                evidence.setAcquiredBy(session.getExaminer());
                evidence.setVerifiedAt(session.getVerifiedAt());
                evidenceService.transitionIntegrity(evidence, "VERIFIED",
                        "device source and stored SHA-256 match via " + verificationMethod);
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(), "EVIDENCE_ACQUIRED",
                        session.getSource(), session.getDestination(), session.getSha256(), "SUCCESS",
                        "Structured acquisition completed via " + session.getAcquisitionMethod()
                                + "; source and stored SHA-256 match (" + verificationMethod + ")");
                auditService.record("VERIFICATION", "AcquisitionSession", session.getAcquisitionId(),
                        Map.of("verified", "true", "algorithm", "SHA-256",
                                "sourceHash", String.valueOf(session.getSourceHash()),
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod())));
            } else if (sourceHash != null) {
                // The source tree was comparable and the hashes differ: the
                // files stay staged but uncommitted and the acquisition fails.
                evidenceService.transitionIntegrity(evidence, "FAILED_VERIFICATION",
                        "device source hash " + session.getSourceHash()
                                + " does not match stored hash " + session.getSha256());
                auditService.record("INTEGRITY_FAILURE", "AcquisitionSession", session.getAcquisitionId(),
                        Map.of("algorithm", "SHA-256", "sourceHash", String.valueOf(session.getSourceHash()),
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod())));
                throw new IOException("Post-write verification failed for " + destRoot
                        + ": device source hash does not match the stored copy");
            } else {
                // No source comparison was possible: only a limited completion
                // is published and the evidence stays PENDING.
                Path committed = commitStaged(session, evidence, destRoot);
                session.setDestination(committed.toString());
                // Failures take priority, then gaps, then the device-hash case. For example, 38 of
                // 40 files with 2 failed and 0 gaps produces the "partial acquisition" text. A
                // resume skip with no failures or gaps falls through to the device-hash wording.
                String detail = tracker.hasFailures()
                        ? "partial acquisition: " + tracker.getSucceeded() + " of " + tracker.getAttempted()
                                + " file(s) acquired, " + tracker.getFailed() + " failed, "
                                + gapCount + " denied-path gap(s); evidence stays PENDING"
                        : gapCount > 0
                                ? "completed with " + gapCount + " denied-path gap(s) recorded in the manifest;"
                                  + " evidence stays PENDING until a source comparison is possible"
                                : "device could not hash the source (" + verificationMethod
                                  + "), so evidence stays PENDING until a source comparison is possible";
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(), "EVIDENCE_ACQUIRED",
                        session.getSource(), session.getDestination(), session.getSha256(), "SUCCESS",
                        "Structured acquisition completed via " + session.getAcquisitionMethod()
                                + "; " + detail);
                auditService.record("VERIFICATION_LIMITED", "AcquisitionSession", session.getAcquisitionId(),
                        Map.of("algorithm", "SHA-256",
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod()),
                                "gapCount", String.valueOf(gapCount),
                                "filesFailed", String.valueOf(tracker.getFailed())));
            }

            // COMPLETED is persisted before the manifest is written. If the manifest or a later
            // save fails, the catch sees COMPLETED and logs no failure custody event.
            transition(session, AcquisitionStatus.COMPLETED);
            session.setProgress(100);
            session.setCurrentOperation("done");
            session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            persist(session);
            // Writing the manifest records its path on the session, and packaging reads that path.
            writeManifest(session, tracker, verified);
            // The artefact was committed out of staging into original/, so that folder is packaged.
            packageCompletedSession(session, Path.of(session.getDestination()).getParent());
            return persist(session);
        } catch (AcquisitionPausedException paused) {
            logger.info("Acquisition session {} paused: {}", session.getAcquisitionId(), paused.getMessage());
            writeManifestQuietly(session, tracker);
            throw paused;
        } catch (Exception e) {
            logger.error("Structured acquisition failed: {}", e.getMessage());
            // The guard below reads the session status after failSession and the manifest write. A
            // cancellation or an already-completed run therefore skips the custody event.
            failSession(session, e);
            writeManifestQuietly(session, tracker);
            // A cancelled session, or one that had already completed (a late manifest or save
            // failure), gets no ACQUISITION_FAILED custody event and no evidence transition. A
            // missing evidence or case entity also skips them.
            if (evidence != null && session.getCaseEntity() != null
                    && session.getStatus() != AcquisitionStatus.CANCELLED
                    && session.getStatus() != AcquisitionStatus.COMPLETED) {
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(), "ACQUISITION_FAILED",
                        session.getSource(), session.getDestination(), null, "FAILED",
                        "[" + session.getFailureCode() + "] " + sanitizeMessage(e));
                transitionEvidenceAfterFailure(evidence);
            }
            // The original exception is rethrown unchanged, so callers see the real cause rather
            // than a wrapper.
            throw e;
        }
    }

    /**
     * Packages the completed session. A packaging failure is only logged and
     * does not mark the acquisition FAILED: it already completed and its files
     * are committed.
     */
    private void packageCompletedSession(AcquisitionSession session, Path staging) {
        // Every packaging error, including a missing metadata directory, is caught here and only
        // logged. The acquisition keeps its COMPLETED result.
        try {
            Path base = storageService.baseFor(session.getDestinationRoot());
            Path metadataDir = storageService.metadataDirectory(
                    session.getCaseEntity().getCaseNumber(),
                    session.getEvidenceEntity().getEvidenceNumber(), base);
            // The manifest path is set by writeManifest. Without it, the method returns early,
            // leaving the "done" label already persisted by acquire.
            String manifestPath = session.getManifestPath();
            if (manifestPath == null || manifestPath.isBlank()) {
                logger.warn("Skipping packaging for session {}: no manifest path recorded",
                        session.getAcquisitionId());
                return;
            }
            // The label shows packaging in progress. The second block below puts back "done"
            // whether packaging succeeded or failed.
            session.setCurrentOperation("finalize:package");
            // The committed folder is passed as the tree to package, with the manifest and the
            // case metadata directory for the output.
            packagerService.packageSession(session, staging, Path.of(manifestPath), metadataDir);
        } catch (Exception packagingError) {
            logger.warn("Evidence packaging failed for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(packagingError));
        }
        // Restore the operation label; best-effort, since the acquisition
        // result already stands.
        try {
            // Restores the label set before packaging, so a finished session does not remain
            // labelled "finalize:package".
            session.setCurrentOperation("done");
            persist(session);
        } catch (Exception persistError) {
            logger.warn("Could not restore final state for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(persistError));
        }
    }

    /**
     * Capability check: the device must be authorized for ADB and answer a
     * property query. A disconnect pauses the session only when resuming.
     */
    private void capabilityCheck(AcquisitionSession session, Evidence evidence,
                                 AcquisitionFileTracker tracker, String serial,
                                 String destRootName, boolean resuming) throws Exception {
        String adbState;
        try {
            // InterruptedException is rethrown on its own so cancellation is never treated as a
            // device-state failure.
            adbState = adbCommandRunner.getState(serial);
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException stateError) {
            // A disconnect pauses only when resuming. On a fresh start the same error fails the
            // session, because no checkpoint exists yet.
            if (resuming && isDisconnect(stateError)) {
                pauseForDisconnect(session, evidence, tracker, serial,
                        resumeDestRootName(session, destRootName), stateError);
            }
            // If the pause returns without throwing, or the error is not a disconnect, the state
            // error propagates and fails the session.
            throw stateError;
        }
        // Any state other than "device", such as "unauthorized" or "offline", fails here, whatever
        // its letter case.
        if (!"device".equalsIgnoreCase(adbState)) {
            throw new IOException("Device is not authorized for ADB (state: " + adbState
                    + "). Connect the device and accept the USB debugging prompt.");
        }
        session.setCurrentOperation("capability-check:device-info");
        persist(session);
        // Nothing past the handshake is assumed readable: actually query it.
        AdbCommandRunner.AdbShellResult properties =
                adbCommandRunner.shellRaw(serial, "getprop", CAPABILITY_TIMEOUT_MS);
        String stdout = properties.stdout().trim();
        // Blank output fails even on exit 0. The message uses the first stderr line, or a fixed
        // text when stderr is blank.
        if (stdout.isBlank()) {
            throw new IOException("Device information is not queryable over ADB for " + serial
                    + " (exit " + properties.exitCode() + "): "
                    + firstLine(properties.stderr().isBlank() ? "no properties returned" : properties.stderr()));
        }
        session.setCurrentOperation("capability-check:ok");
        persist(session);
    }

    /**
     * Pulls one device file with retries, hashes and classifies it, and records
     * a failure instead of throwing; a disconnect pauses the session.
     */
    private void pullOne(AcquisitionSession session, String serial, String remotePath, String relative,
                         Path target, AcquisitionFileTracker tracker, Evidence evidence, String destRootName,
                         Map<String, String> sourceHashes, long expectedBytes) throws Exception {
        // The attempt is counted once per file before retries start. How many retries were used is
        // recorded separately on the success entry.
        session.setCurrentOperation("pull:" + remotePath);
        tracker.noteAttempt();
        int attempts = 1;
        try {
            // The retry count reported by the policy is stored with the success entry. An
            // exception that survives the policy falls through to the failure handling below.
            attempts = AcquisitionRetryPolicy.runWithRetry(
                    () -> { adbCommandRunner.pull(serial, remotePath, target, expectedBytes); return null; },
                    3, 1000L).attempts();
            // The size and hash come from the local copy, not from the inventory's expected byte
            // count.
            long size = Files.size(target);
            String storedHash = hashService.calculateSha256(target);
            // The category and detection method come from the stored file's content and its local,
            // sanitized name.
            FileTypeSniffer.Classification classification = FileTypeSniffer.classify(target, target.getFileName().toString());
            tracker.noteSuccess(relative, size, storedHash, attempts,
                    "adb://" + serial + remotePath, classification.category(), classification.method());
            // APKs get a remote source hash for comparison-based verification.
            if (relative.startsWith(CAPTURES_DIR + "/apks/")) {
                try {
                    sourceHashes.put(relative, adbCommandRunner.remoteSha256(serial, remotePath));
                } catch (Exception hashError) {
                    if (isDisconnect(hashError)) {
                        pauseForDisconnect(session, evidence, tracker, serial, destRootName, hashError);
                    }
                    logger.warn("Device cannot hash {}: {}", remotePath, hashError.getMessage());
                }
            }
        } catch (AcquisitionPausedException paused) {
            throw paused;
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception fileError) {
            if (isDisconnect(fileError)) {
                pauseForDisconnect(session, evidence, tracker, serial, destRootName, fileError);
            }
            tracker.noteFailure(remotePath, AcquisitionFailureClassifier.classify(fileError),
                    sanitizeMessage(fileError), attempts);
        }
    }

    /**
     * One summary row per capture. The status is "OK" or "FAILED", or "PARTIAL" for the APK
     * capture when only some APKs were pulled.
     */
    private record CaptureRecord(String name, String relativePath, String status, String error) {
    }

    /**
     * Runs every capture enabled in the scope and stores its raw result.
     * Failures are recorded, never silently skipped.
     */
    private void runCaptures(AcquisitionSession session, String serial, AcquisitionScopeDto scope,
                             Path destRoot, AcquisitionFileTracker tracker, List<CaptureRecord> captures,
                             Map<String, String> sourceHashes, Set<String> completedRels) throws Exception {
        // Captures run in this fixed order with bugreport last. Each helper checks completedRels
        // itself, so a resumed run repeats only the captures that had not finished.
        if (scope.isCaptureDeviceInfo()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "device-info/getprop.txt", "getprop");
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "device-info/id.txt", "id");
        }
        if (scope.isCaptureAppInventory()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "app-inventory/packages.txt", "pm list packages -f");
        }
        if (scope.isCaptureContacts()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "contacts/contacts.txt", "content query --uri content://com.android.contacts/contacts");
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "contacts/data.txt", "content query --uri content://com.android.contacts/data");
        }
        if (scope.isCaptureSimRecords()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "sim/adn.txt", "content query --uri content://icc/adn");
        }
        if (scope.isCaptureCallLog()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "call-log/calls.txt", "content query --uri content://call_log/calls");
        }
        if (scope.isCaptureSms()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "sms/sms.txt", "content query --uri content://sms");
        }
        if (scope.isCaptureMms()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "mms/mms.txt", "content query --uri content://mms");
        }
        if (scope.isCaptureCalendar()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "calendar/events.txt", "content query --uri content://com.android.calendar/events");
        }
        if (scope.isCaptureMediaIndex()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "media/file-index.txt", "content query --uri content://media/external/file");
        }
        if (scope.isCaptureWifi()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "wifi/dumpsys-wifi.txt", "dumpsys wifi");
        }
        // APKs are pulled one by one through pullOne, unlike the text captures, so they share its
        // retry, collision and disconnect handling.
        if (scope.isCaptureApks()) {
            captureApks(session, serial, destRoot, tracker, captures, sourceHashes, completedRels);
        }
        if (scope.isCaptureLogcat()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "logs/logcat.txt", "logcat -d -v threadtime");
        }
        if (scope.isCaptureDumpsys()) {
            captureShell(session, serial, destRoot, tracker, captures, sourceHashes, completedRels,
                    "device-info/dumpsys.txt", "dumpsys");
        }
        // Bugreport has the longest timeout and runs last, so a slow bugreport cannot hold up the
        // other captures.
        if (scope.isCaptureBugreport()) {
            captureBugreport(session, serial, destRoot, tracker, captures, sourceHashes, completedRels);
        }
    }

    /**
     * Runs one shell command and stores its stdout as a UTF-8 capture file. Returns that stdout on
     * success, or null when the capture was skipped or failed. Failures are recorded in both the
     * tracker and the capture list. Only a pause, an interrupt or a cancellation propagates.
     */
    private String captureShell(AcquisitionSession session, String serial, Path destRoot, AcquisitionFileTracker tracker,
                                List<CaptureRecord> captures, Map<String, String> sourceHashes,
                                Set<String> completedRels,
                                String relativeUnderCaptures, String command) throws Exception {
        // The tracker path carries the captures prefix, for example "_captures/sms/sms.txt", while
        // the summary name omits it.
        String relative = CAPTURES_DIR + "/" + relativeUnderCaptures;
        String name = relativeUnderCaptures;
        // Skipped without counting an attempt, because checkpoint reconciliation already counted
        // it.
        if (completedRels.contains(relative)) {
            return null; // already captured before the disconnect
        }
        session.setCurrentOperation("capture:" + name);
        tracker.noteAttempt();
        try {
            AdbCommandRunner.AdbShellResult result = adbCommandRunner.shellRaw(serial, command, CAPTURE_TIMEOUT_MS);
            // A non-zero exit with output is kept. For example, exit 1 with partial rows stores
            // the rows. A non-zero exit with blank stdout is a failure.
            if (result.exitCode() != 0 && result.stdout().isBlank()) {
                IOException failure = new IOException("Capture command failed (exit " + result.exitCode()
                        + "): " + firstLine(result.stderr().isBlank() ? result.stdout() : result.stderr()));
                if (isDisconnect(failure)) {
                    // The destination root's folder name equals the dest root name, so the
                    // checkpoint written on pause resolves to the same tree on resume.
                    pauseForDisconnect(session, session.getEvidenceEntity(), tracker, serial,
                            destRoot.getFileName().toString(), failure);
                }
                throw failure;
            }
            // Exit code -1 is a failure even when some output was produced.
            if (result.exitCode() == -1) {
                throw new IOException("Capture command failed: " + firstLine(result.stderr()));
            }
            // Built from fixed names without sanitizing, since every capture name is a constant
            // path.
            Path target = destRoot.resolve(relative);
            Files.createDirectories(target.getParent());
            // The stored hash is taken from the written file, so it covers exactly the UTF-8 text
            // of stdout.
            Files.writeString(target, result.stdout(), StandardCharsets.UTF_8);
            long size = Files.size(target);
            String storedHash = hashService.calculateSha256(target);
            FileTypeSniffer.Classification classification = FileTypeSniffer.classify(target, target.getFileName().toString());
            tracker.noteSuccess(relative, size, storedHash, 1,
                    "adb://" + serial + "/captures/" + name, classification.category(), classification.method());
            // Captured text has no separate device-side copy, so the stored
            // hash serves as its source hash.
            sourceHashes.put(relative, storedHash);
            captures.add(new CaptureRecord(name, relative, "OK", null));
            return result.stdout();
        } catch (AcquisitionPausedException paused) {
            throw paused;
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception e) {
            tracker.noteFailure(relative, AcquisitionFailureClassifier.classify(e), sanitizeMessage(e), 1);
            captures.add(new CaptureRecord(name, relative, "FAILED", sanitizeMessage(e)));
            return null;
        }
    }

    /**
     * Pulls third-party APKs into captures/apks/&lt;package&gt;/ using the paths
     * read from {@code pm list packages -3 -f}. Each APK is hashed on the
     * device after the pull as the comparison source value.
     */
    private void captureApks(AcquisitionSession session, String serial, Path destRoot, AcquisitionFileTracker tracker,
                             List<CaptureRecord> captures, Map<String, String> sourceHashes,
                             Set<String> completedRels) throws Exception {
        // Unlike other captures, a failed package listing is recorded only in the capture list,
        // with no tracker attempt.
        session.setCurrentOperation("capture:apks");
        AdbCommandRunner.AdbShellResult listing;
        try {
            listing = adbCommandRunner.shellRaw(serial, "pm list packages -3 -f", CAPTURE_TIMEOUT_MS);
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception e) {
            if (isDisconnect(e)) {
                pauseForDisconnect(session, session.getEvidenceEntity(), tracker, serial,
                        destRoot.getFileName().toString(), e);
            }
            captures.add(new CaptureRecord("apks", CAPTURES_DIR + "/apks", "FAILED", sanitizeMessage(e)));
            return;
        }
        // The same rule as the text captures: a non-zero exit counts as failure only when stdout
        // is blank.
        if (listing.exitCode() != 0 && listing.stdout().isBlank()) {
            IOException failure = new IOException("Package listing failed (exit " + listing.exitCode()
                    + "): " + firstLine(listing.stderr()));
            if (isDisconnect(failure)) {
                pauseForDisconnect(session, session.getEvidenceEntity(), tracker, serial,
                        destRoot.getFileName().toString(), failure);
            }
            captures.add(new CaptureRecord("apks", CAPTURES_DIR + "/apks", "FAILED", sanitizeMessage(failure)));
            return;
        }
        int pulled = 0;
        int failed = 0;
        // Staged APK paths already claimed (case-insensitive); neither of two
        // colliding APKs may clobber the other.
        Set<String> claimedApkStaged = new HashSet<>();
        // A line such as "package:/data/app/x-1/base.apk=com.x" gives apkPath
        // "/data/app/x-1/base.apk", package "com.x" and file "base.apk". Splitting at the last '='
        // keeps any '=' inside the path.
        for (String line : listing.stdout().split("\n")) {
            String trimmed = line.trim();
            // Lines without the prefix or without '=', such as warnings mixed into stdout, are
            // ignored without counting an attempt.
            if (!trimmed.startsWith("package:") || !trimmed.contains("=")) {
                continue;
            }
            String apkPath = trimmed.substring("package:".length(), trimmed.lastIndexOf('='));
            String packageName = trimmed.substring(trimmed.lastIndexOf('=') + 1);
            String fileName = apkPath.substring(apkPath.lastIndexOf('/') + 1);
            if (apkPath.isBlank() || fileName.isBlank()) {
                continue;
            }
            // Packages are grouped one folder each, so two packages that ship files with the same
            // name do not collide.
            String relative = CAPTURES_DIR + "/apks/" + packageName + "/" + fileName;
            if (completedRels.contains(relative)) {
                continue; // already pulled before the disconnect
            }
            String stagedRelative;
            try {
                // The same sanitize, resolve, containment and collision checks as the main pull
                // loop, applied to APK targets.
                stagedRelative = DevicePathSanitizer.toStagedRelative(relative);
            } catch (IllegalArgumentException bad) {
                tracker.noteAttempt();
                tracker.noteFailure(apkPath, AcquisitionFailureCode.UNEXPECTED,
                        "unsupported device path: " + bad.getMessage(), 1);
                continue;
            }
            Path target;
            try {
                target = destRoot.resolve(stagedRelative).normalize();
            } catch (IllegalArgumentException bad) {
                tracker.noteAttempt();
                tracker.noteFailure(apkPath, AcquisitionFailureCode.UNEXPECTED,
                        "unsupported device path: " + bad.getMessage(), 1);
                continue;
            }
            if (!target.startsWith(destRoot)) {
                tracker.noteAttempt();
                tracker.noteFailure(apkPath, AcquisitionFailureCode.UNEXPECTED,
                        "path escapes the staging root", 1);
                continue;
            }
            if (!claimedApkStaged.add(stagedRelative.toLowerCase(Locale.ROOT))) {
                tracker.noteAttempt();
                tracker.noteFailure(apkPath, AcquisitionFailureCode.UNEXPECTED,
                        "destination name collides with another acquired file: " + stagedRelative, 1);
                continue;
            }
            // An expected size of -1 is passed because the listing gives no size. The APK's dest
            // root name is derived from destRoot, as with the other captures.
            pullOne(session, serial, apkPath, relative, target, tracker,
                    session.getEvidenceEntity(), destRoot.getFileName().toString(), sourceHashes, -1L);
            // Success is judged by the target file existing after pullOne, since pullOne records
            // failures instead of throwing.
            if (Files.exists(target)) {
                pulled++;
            } else {
                failed++;
            }
        }
        // No failures, including an empty listing, gives OK. All failing gives FAILED. A mix gives
        // PARTIAL, with the pulled and failed counts in the error text.
        captures.add(new CaptureRecord("apks", CAPTURES_DIR + "/apks",
                failed == 0 ? "OK" : pulled == 0 ? "FAILED" : "PARTIAL",
                failed == 0 ? null : pulled + " base APK(s) pulled, " + failed
                        + " failed; split APKs are not included by pm list"));
    }

    private void captureBugreport(AcquisitionSession session, String serial, Path destRoot, AcquisitionFileTracker tracker,
                                  List<CaptureRecord> captures, Map<String, String> sourceHashes,
                                  Set<String> completedRels) throws Exception {
        // Skip when a bugreport was already completed before a disconnect.
        boolean alreadyDone = completedRels.stream().anyMatch(rel -> rel.startsWith(CAPTURES_DIR + "/bugreport/"));
        if (alreadyDone) {
            return;
        }
        String relativeDir = CAPTURES_DIR + "/bugreport";
        session.setCurrentOperation("capture:bugreport");
        tracker.noteAttempt();
        try {
            Path targetDir = destRoot.resolve(relativeDir);
            // The runner picks the zip's name inside the target folder. The relative path and the
            // source URI are built from that returned name.
            Path zip = adbCommandRunner.bugreport(serial, targetDir, BUGREPORT_TIMEOUT_MS);
            String fileName = zip.getFileName().toString();
            String relative = relativeDir + "/" + fileName;
            long size = Files.size(zip);
            String storedHash = hashService.calculateSha256(zip);
            FileTypeSniffer.Classification classification = FileTypeSniffer.classify(zip, fileName);
            tracker.noteSuccess(relative, size, storedHash, 1,
                    "adb://" + serial + "/captures/bugreport/" + fileName, classification.category(), classification.method());
            // A bugreport has no device-side copy to re-hash, so its stored hash stands in as its
            // source hash.
            sourceHashes.put(relative, storedHash);
            captures.add(new CaptureRecord("bugreport", relative, "OK", null));
        } catch (AcquisitionPausedException paused) {
            throw paused;
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception e) {
            if (isDisconnect(e)) {
                pauseForDisconnect(session, session.getEvidenceEntity(), tracker, serial,
                        destRoot.getFileName().toString(), e);
            }
            // The failure is recorded under the folder path, since no file name exists when
            // generation fails.
            tracker.noteFailure(relativeDir, AcquisitionFailureClassifier.classify(e), sanitizeMessage(e), 1);
            captures.add(new CaptureRecord("bugreport", relativeDir, "FAILED", sanitizeMessage(e)));
        }
    }

    /**
     * Builds the expected tree hash from source-side hashes: device hashes for
     * pulled files, recorded hashes for captures. Entries use the staged names
     * and are sorted before hashing. Throws when any acquired file lacks a
     * source hash.
     */
    private String expectedTreeHash(String serial, DeviceInventoryService.InventoryResult inventory,
                                    AcquisitionScopeDto scope, Map<String, String> rootLabels,
                                    AcquisitionFileTracker tracker, Map<String, String> sourceHashes) throws Exception {
        // One device-side recursive hashing pass per scoped root.
        Map<String, String> remoteHashes = new HashMap<>();
        // Each root is hashed on the device under its resolved path, and the keys are turned into
        // the same label-prefixed paths the tracker uses.
        for (DeviceInventoryService.RootInventory root : inventory.roots()) {
            String label = rootLabels.getOrDefault(root.root(), root.root());
            // The device hashes under the resolved root; map its paths back to
            // the scope spelling when the two differ.
            Map<String, String> byResolved = adbCommandRunner.remoteSha256ForTree(serial, root.resolvedRoot());
            for (Map.Entry<String, String> entry : byResolved.entrySet()) {
                String display = entry.getKey();
                // For example, with root "/sdcard" resolved to "/storage/emulated/0", the key
                // "/storage/emulated/0/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg" and then
                // "sdcard/DCIM/a.jpg".
                if (!root.resolvedRoot().equals(root.root()) && display.startsWith(root.resolvedRoot())) {
                    display = root.root() + display.substring(root.resolvedRoot().length());
                }
                String relativeFromRoot = relativeUnder(display, root.root());
                // Device paths that are not under the scope root are dropped instead of being
                // added as extra expected entries.
                if (relativeFromRoot != null) {
                    remoteHashes.put(label + "/" + relativeFromRoot, entry.getValue());
                }
            }
        }
        List<String> expectedEntries = new ArrayList<>();
        // Iterates every tracker file, kept checkpoint files included, so the expected tree covers
        // the whole stored tree.
        for (AcquisitionManifestService.AcquiredFileEntry file : tracker.getFiles()) {
            String relative = file.relativePath();
            // Capture paths look up the recorded source hashes and fall back to the tracker's
            // stored hash. Device files must have a device hash.
            String sourceHash = relative.startsWith(CAPTURES_DIR + "/")
                    ? sourceHashes.getOrDefault(relative, file.sha256())
                    : remoteHashes.get(relative);
            if (sourceHash == null) {
                throw new IOException("device did not hash " + relative);
            }
            // The device hashed the original path; the stored tree holds the
            // sanitized name, so the entry uses the staged name.
            expectedEntries.add(DevicePathSanitizer.toStagedRelative(relative) + ":" + sourceHash);
        }
        // Sorting makes the digest independent of pull order and device listing order.
        expectedEntries.sort(Comparator.naturalOrder());
        MessageDigest treeDigest = MessageDigest.getInstance("SHA-256");
        // The sorted entries are joined with single newlines, without a trailing newline, and
        // digested once as UTF-8.
        return toHex(treeDigest.digest(String.join("\n", expectedEntries).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Parses the session's scope JSON. A blank, unreadable or root-less scope is reported as an
     * IllegalStateException.
     */
    private AcquisitionScopeDto scopeOf(AcquisitionSession session) {
        String json = session.getScopeJson();
        if (json != null && !json.isBlank()) {
            try {
                AcquisitionScopeDto scope = objectMapper.readValue(json, AcquisitionScopeDto.class);
                // Thrown inside the try but not caught by it, since IllegalStateException is not
                // an IOException.
                if (scope.getRoots() == null || scope.getRoots().isEmpty()) {
                    throw new IllegalStateException(
                            "Acquisition scope has no roots for session " + session.getAcquisitionId());
                }
                return scope;
            } catch (IOException e) {
                throw new IllegalStateException(
                        "Acquisition scope is unreadable for session " + session.getAcquisitionId()
                                + ": " + e.getMessage(), e);
            }
        }
        throw new IllegalStateException("Acquisition scope is missing for session "
                + session.getAcquisitionId() + " (method " + session.getAcquisitionMethod()
                + "). Re-create the session with a scope.");
    }

    /**
     * Fails the acquisition when enumeration failed for every selected root;
     * a disconnect pauses it instead.
     */
    private void requireSomeReadableRoot(AcquisitionSession session, Evidence evidence,
                                         AcquisitionFileTracker tracker, String serial, String destRootName,
                                         DeviceInventoryService.InventoryResult inventory,
                                         AcquisitionScopeDto scope) throws IOException {
        // When no root reported an enumeration failure, there is nothing to check.
        if (!inventory.hasEnumerationFailure()) {
            return;
        }
        List<String> errors = new ArrayList<>();
        for (DeviceInventoryService.RootInventory root : inventory.roots()) {
            if (root.enumerationFailed()) {
                errors.add(root.root() + ": " + root.error());
            }
        }
        // Compared against the scope's root count. For example, two roots with one failing
        // continue, and the failed root later blocks the source comparison.
        if (errors.size() >= scope.getRoots().size()) {
            IOException failure = new IOException("Enumeration failed for every selected root - "
                    + String.join("; ", errors));
            // The joined root errors are checked for a disconnect, so a device lost during
            // inventory pauses instead of failing.
            if (isDisconnect(failure)) {
                pauseForDisconnect(session, evidence, tracker, serial, destRootName, failure);
            }
            throw failure;
        }
    }

    /** Top-level subtree name per method. */
    private String destRootNameFor(AcquisitionSession session, AcquisitionScopeDto scope) {
        // A null method becomes an empty string and maps to "logical".
        String method = session.getAcquisitionMethod() == null
                ? "" : session.getAcquisitionMethod().toLowerCase(Locale.ROOT);
        // The full-filesystem check must come first, because "full_filesystem" also contains
        // "filesystem". For example, ADB_FULL_FILESYSTEM_ACQUISITION gives "full_file_system".
        if (method.contains("full_filesystem")) {
            return "full_file_system";
        }
        if (method.contains("filesystem")) {
            return "filesystem";
        }
        return "logical";
    }

    /**
     * Collision-free labels for every selected root: the first root keeps the
     * plain label; later roots with the same label get a numeric suffix.
     */
    private Map<String, String> assignRootLabels(List<String> roots) {
        // Insertion order keeps the scope's root order. A root listed twice keeps a single map
        // key, written with its later label.
        Map<String, String> labels = new LinkedHashMap<>();
        Set<String> used = new LinkedHashSet<>();
        for (String root : roots) {
            String label = rootLabel(root);
            String unique = label;
            int suffix = 2;
            // For example, "/sdcard/DCIM" takes "sdcard_DCIM", and a later "/sdcard_DCIM" becomes
            // "sdcard_DCIM_2", then "_3", and so on.
            while (!used.add(unique)) {
                unique = label + "_" + suffix++;
            }
            labels.put(root, unique);
        }
        return labels;
    }

    /**
     * Leading slashes are stripped and the remaining slashes become underscores. "/" becomes empty
     * and maps to "root", while "/sdcard/" gives "sdcard_".
     */
    private String rootLabel(String root) {
        String label = root.replaceAll("^/+", "").replace('/', '_');
        return label.isBlank() ? "root" : label;
    }

    /**
     * Returns the path below the root without a leading slash. It returns null for the root itself
     * or for any path outside it.
     */
    private String relativeUnder(String path, String root) {
        if (path.equals(root)) {
            return null;
        }
        // Requires the "/" separator, so "/sdcard2/x" is not under "/sdcard". The root "/" already
        // ends in it.
        String prefix = root.endsWith("/") ? root : root + "/";
        if (path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        return null;
    }

    /**
     * Sums the file lists of all roots, using a long so very large inventories do not overflow.
     */
    private long countRootFiles(DeviceInventoryService.InventoryResult inventory) {
        long count = 0;
        for (DeviceInventoryService.RootInventory root : inventory.roots()) {
            count += root.files().size();
        }
        return count;
    }

    /** Device files only - capture/bugreport successes must not count. */
    private long deviceFileSuccesses(AcquisitionFileTracker tracker) {
        // Kept checkpoint files count too, because they are tracker entries outside the captures
        // folder.
        return tracker.getFiles().stream()
                .filter(file -> !file.relativePath().startsWith(CAPTURES_DIR + "/"))
                .count();
    }

    /** Serializes the acquisition summary into the session. */
    private void persistSummary(AcquisitionSession session, AcquisitionScopeDto scope,
                                DeviceInventoryService.InventoryResult inventory,
                                List<CaptureRecord> captures, AcquisitionFileTracker tracker,
                                boolean finalCounts) {
        // The whole summary is rebuilt and replaced on each call. A serialization error is only
        // logged and leaves the previous summary in place.
        try {
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("method", session.getAcquisitionMethod());
            summary.put("generatedAtUtc", OffsetDateTime.now(ZoneOffset.UTC).toString());
            Map<String, Object> inventorySection = new LinkedHashMap<>();
            inventorySection.put("fileCount", inventory.fileCount());
            inventorySection.put("totalBytes", inventory.totalBytes());
            // bytesComplete is true only when every inventoried file reported a size, so
            // totalBytes is then an exact total.
            long sized = inventory.roots().stream()
                    .mapToLong(DeviceInventoryService.RootInventory::sizedFileCount).sum();
            inventorySection.put("bytesComplete", sized == inventory.fileCount());
            List<Map<String, Object>> roots = new ArrayList<>();
            for (DeviceInventoryService.RootInventory root : inventory.roots()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("root", root.root());
                row.put("fileCount", root.files().size());
                row.put("bytes", root.totalBytes());
                row.put("deniedCount", root.deniedPaths().size());
                row.put("enumerationFailed", root.enumerationFailed());
                row.put("error", root.error());
                row.put("metadataNote", root.metadataNote());
                roots.add(row);
            }
            inventorySection.put("roots", roots);
            summary.put("inventory", inventorySection);
            List<String> gaps = inventory.gaps();
            summary.put("gapCount", gaps.size());
            // Bounded gap excerpt.
            summary.put("gaps", gaps.subList(0, Math.min(gaps.size(), 500)));
            List<Map<String, Object>> captureRows = new ArrayList<>();
            for (CaptureRecord capture : captures) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", capture.name());
                row.put("relativePath", capture.relativePath());
                row.put("status", capture.status());
                row.put("error", capture.error());
                captureRows.add(row);
            }
            summary.put("captures", captureRows);
            // Pull counters are written only once the pull phase is over. Earlier snapshots omit
            // the "pull" key entirely.
            if (finalCounts) {
                // Pull counters are only written once the pull phase is over.
                Map<String, Object> pull = new LinkedHashMap<>();
                pull.put("filesAttempted", tracker.getAttempted());
                pull.put("filesSucceeded", tracker.getSucceeded());
                pull.put("filesFailed", tracker.getFailed());
                pull.put("bytesAcquired", tracker.getBytesAcquired());
                summary.put("pull", pull);
            }
            session.setAcquisitionSummaryJson(objectMapper.writeValueAsString(summary));
        } catch (Exception e) {
            logger.warn("Unable to serialize acquisition summary for session {}: {}",
                    session.getAcquisitionId(), e.getMessage());
        }
    }

    /**
     * Returns the first line of the trimmed text, split on LF or CRLF and cut to 300 characters.
     * Null or blank input gives "unknown error".
     */
    private String firstLine(String text) {
        if (text == null || text.isBlank()) {
            return "unknown error";
        }
        String line = text.trim().split("\\r?\\n")[0];
        return line.length() > 300 ? line.substring(0, 300) : line;
    }
}
