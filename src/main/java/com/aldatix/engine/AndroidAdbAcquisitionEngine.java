/*
 * Runs an Android logical acquisition over ADB for one session: a device file or directory tree is
 * pulled into a per-acquisition staging directory and then committed as evidence. acquire drives
 * the session through its states, saving it at each step. It calls resolveSource once and then
 * hands off to acquireFile or acquireDirectory. Those two methods pull, hash and record each entry
 * in a shared AcquisitionFileTracker, and they set the session's source hash, stored hash and
 * verification method. From those values and the tracker, acquire decides whether to commit, fail,
 * or commit with limited verification, then writes the manifest and packages the result. A
 * disconnect is passed to pauseForDisconnect, and acquire catches a pause separately from a
 * failure.
 */
package com.aldatix.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionMethod;
import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.Evidence;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.service.AcquisitionFailureClassifier;
import com.aldatix.service.AcquisitionFailureCode;
import com.aldatix.service.AcquisitionFileTracker;
import com.aldatix.service.AcquisitionManifestService;
import com.aldatix.service.AcquisitionRetryPolicy;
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
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Android logical acquisition over ADB ({@code ADB_PULL_FILE} and
 * {@code ADB_PULL_DIRECTORY}): single files and directory trees. Resolves the
 * requested device path once (symlinks canonicalised, trailing-slash paths
 * treated as directories), hashes each pull and the resulting tree, and verifies
 * the stored copy against the device-side hash where one is available. Any
 * failed or skipped entry fails the acquisition, and connection loss pauses the
 * session for a later resume.
 */
@Component
public class AndroidAdbAcquisitionEngine extends AbstractAdbAcquisitionEngine
        implements AcquisitionEngine, ChunkatCapabilityProvider {

    private static final Logger logger = LoggerFactory.getLogger(AndroidAdbAcquisitionEngine.class);

    /**
     * Used only after a completed acquisition, through packageCompletedSession, where its failures
     * are logged and swallowed.
     */
    private final EvidencePackagerService packagerService;

    /** The resolved source classification (symlinks already canonicalised). */
    private record ResolvedSource(String requested, String canonical, String type) {
        /**
         * Only the exact type string "DIRECTORY" counts. resolveSource has already turned a FILE
         * probe on a trailing-slash request into DIRECTORY, so this check needs no second look at
         * the path.
         */
        boolean directory() { return "DIRECTORY".equals(type); }
    }

    /**
     * Every collaborator except the packager goes to the shared ADB base class, which supplies
     * sessionRepository, adbCommandRunner, hashService and the other fields used below.
     */
    public AndroidAdbAcquisitionEngine(HashService hashService,
                                       ChainOfCustodyService chainOfCustodyService,
                                       AcquisitionSessionRepository sessionRepository,
                                       EvidenceStorageService storageService,
                                       AdbCommandRunner adbCommandRunner,
                                       EvidenceVerificationService verificationService,
                                       EvidenceService evidenceService,
                                       AuditService auditService,
                                       AcquisitionManifestService manifestService,
                                       ObjectMapper objectMapper,
                                       EvidencePackagerService packagerService) {
        super(hashService, chainOfCustodyService, sessionRepository, storageService,
                adbCommandRunner, verificationService, evidenceService, auditService,
                manifestService, objectMapper);
        this.packagerService = packagerService;
    }

    @Override
    public boolean supports(String acquisitionMethod) {
        // A null method is rejected before any comparison. Matching ignores case, so
        // "adb_pull_directory" is accepted as well as the enum name.
        return acquisitionMethod != null && (AcquisitionMethod.ADB_PULL_FILE.name().equalsIgnoreCase(acquisitionMethod)
                || AcquisitionMethod.ADB_PULL_DIRECTORY.name().equalsIgnoreCase(acquisitionMethod));
    }

    @Override
    public Set<String> implementedCapabilities() {
        // The returned set is immutable, so callers cannot add capabilities to it.
        return Set.of("LOGICAL_FILE_ACQUISITION", "LOGICAL_DIRECTORY_ACQUISITION");
    }

    /**
     * {@inheritDoc}
     *
     * <p>Pulls device bytes into an evidence staging area, hashes and verifies
     * them, commits the staged artefact, writes the manifest and then (best
     * effort) packages the completed session via {@link EvidencePackagerService}.
     * Packaging failure is only logged; the acquisition result stands.
     */
    @Override
    public AcquisitionSession acquire(AcquisitionSession session) throws Exception {
        // The entity may be null here; the failure handler checks for null before logging custody
        // events.
        Evidence evidence = session.getEvidenceEntity();
        String serial = resolveSerial(session);
        String remotePath = session.getSource();
        // The tracker is created fresh on every call, including a resume. Counts from an earlier
        // run come back only through the checkpoint that acquireDirectory replays.
        AcquisitionFileTracker tracker = new AcquisitionFileTracker();
        // A resume is chosen only by the status the session carries on entry; every other status
        // starts a fresh acquisition.
        boolean resuming = session.getStatus() == AcquisitionStatus.PAUSED_DISCONNECTED;

        try {
            // A resume keeps the start time, tool version and counters from the paused run, and
            // clears only the previous failure code and message.
            if (resuming) {
                transition(session, AcquisitionStatus.RESUMING);
                session.setFailureCode(null);
                session.setErrorMessage(null);
                session.setCurrentOperation("resume:verifying-checkpoint");
                sessionRepository.save(session);
            } else {
                // On a fresh start the counters are reset and progress is set to 5 before the
                // device is contacted.
                transition(session, AcquisitionStatus.PREPARING);
                session.setStartTime(OffsetDateTime.now(ZoneOffset.UTC));
                session.setToolVersion(resolveToolVersion(serial));
                session.setProgress(5);
                session.setFailureCode(null);
                resetCounters(session);
                sessionRepository.save(session);
            }

            String adbState;
            try {
                // InterruptedException is rethrown untouched so a cancel is never mistaken for a
                // lost connection.
                adbState = adbCommandRunner.getState(serial);
            } catch (InterruptedException e) {
                throw e;
            } catch (IOException stateError) {
                // Only a resume turns a disconnect here into a pause. On a fresh start the same
                // error falls through and fails the session. If pauseForDisconnect returns rather
                // than throwing, the original error is still rethrown.
                if (resuming && isDisconnect(stateError)) {
                    pauseForDisconnect(session, evidence, tracker, serial,
                            resumeDestRootName(session, remotePath), stateError);
                }
                throw stateError;
            }
            // Only the state "device", in any case, lets the acquisition go on; for example, an
            // "unauthorized" device fails with guidance to accept the debugging prompt.
            if (!"device".equalsIgnoreCase(adbState)) {
                throw new IOException("Device is not authorized for ADB (state: " + adbState
                        + "). Connect the device and accept the USB debugging prompt.");
            }

            // Evidence layout + a staging directory that becomes the stored evidence.
            Path base = storageService.baseFor(session.getDestinationRoot());
            // The evidence layout is prepared before the staging directory is resolved inside the
            // same base.
            storageService.prepareEvidenceLayout(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), base);
            Path staging = storageService.stagingDirectory(
                    session.getCaseEntity().getCaseNumber(), evidence.getEvidenceNumber(),
                    session.getAcquisitionId(), base);
            // Until commitStaged runs, the session's destination is the staging directory; the
            // failure path logs whatever value it holds at that moment.
            session.setDestination(staging.toString());

            transition(session, AcquisitionStatus.ACQUIRING);
            session.setProgress(20);
            session.setCurrentOperation("pull:listing");
            sessionRepository.save(session);

            // One resolution pass over the requested path: canonicalize symlinks,
            // classify file vs directory (trailing slash / symlink follow included).
            ResolvedSource source = resolveSource(serial, remotePath);
            logger.info("Source {} resolved to {} ({})",
                    source.requested(), source.canonical(), source.type());

            Path stagedArtefact;
            if (source.directory()) {
                stagedArtefact = acquireDirectory(session, serial, source, staging, evidence, tracker, resuming);
            } else {
                stagedArtefact = acquireFile(session, serial, source, staging, evidence, tracker);
            }

            // Hashing and verification have already run inside acquireFile or acquireDirectory.
            // These two saves only move the recorded state and progress from HASHING at 85 to
            // VERIFYING at 95.
            transition(session, AcquisitionStatus.HASHING);
            session.setProgress(85);
            sessionRepository.save(session);
            transition(session, AcquisitionStatus.VERIFYING);
            session.setProgress(95);
            sessionRepository.save(session);

            evidenceService.transitionIntegrity(evidence, "VERIFYING",
                    "post-write verification of " + session.getAcquisitionMethod());

            // The comparison ignores case, so the same hash in upper-case and lower-case hex still
            // verifies. A null source hash never verifies.
            boolean verified = session.getSourceHash() != null
                    && session.getSourceHash().equalsIgnoreCase(session.getSha256());

            // A tree with any failed entry must never be reported as complete.
            if (tracker.hasFailures()) {
                // The first recorded failure supplies the session's failure code. For example, if
                // one of 40 entries fails, the message reads "1 of 40 file(s) failed". This check
                // runs before any commit, so a partial tree stays in staging.
                session.setFailureCode(tracker.getFailures().get(0).failureCode());
                throw new IOException("Acquisition incomplete: " + tracker.getFailed()
                        + " of " + tracker.getAttempted() + " file(s) failed; see manifest.");
            }

            // Three outcomes follow. A matching hash commits and marks the evidence VERIFIED. A
            // source hash that differs throws and nothing is committed. A missing source hash
            // commits but leaves the evidence unverified.
            if (verified) {
                // Promote the staged artefact only after verification.
                Path committed = commitStaged(session, evidence, stagedArtefact);
                session.setDestination(committed.toString());

                evidence.setAcquiredAt(OffsetDateTime.now(ZoneOffset.UTC));
                evidence.setAcquiredBy(session.getExaminer());
                evidence.setVerifiedAt(session.getVerifiedAt());
                evidenceService.transitionIntegrity(evidence, "VERIFIED",
                        "device source and stored SHA-256 match via " + session.getVerificationMethod());
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                        "EVIDENCE_ACQUIRED",
                        "adb://" + serial + source.canonical(),
                        session.getDestination(), session.getSha256(), "SUCCESS",
                        "Authorized ADB acquisition completed via " + session.getAcquisitionMethod()
                                + "; source and stored SHA-256 match ("
                                + session.getVerificationMethod() + ")"
                                + resolutionNote(source));
                auditService.record("VERIFICATION", "AcquisitionSession", session.getAcquisitionId(), Map.of(
                        "verified", "true",
                        "algorithm", "SHA-256",
                        "sourceHash", String.valueOf(session.getSourceHash()),
                        "storedHash", String.valueOf(session.getSha256()),
                        "method", String.valueOf(session.getVerificationMethod())));
            } else if (session.getSourceHash() != null) {
                // The device hashed the source but the stored copy differs.
                evidenceService.transitionIntegrity(evidence,
                        "FAILED_VERIFICATION",
                        "device source hash " + session.getSourceHash()
                                + " does not match stored hash " + session.getSha256());
                auditService.record("INTEGRITY_FAILURE", "AcquisitionSession",
                        session.getAcquisitionId(), Map.of(
                                "algorithm", "SHA-256",
                                "sourceHash", String.valueOf(session.getSourceHash()),
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod())));
                // This exception reaches the general failure handler, so the session is failed and
                // an ACQUISITION_FAILED custody event follows the integrity audit.
                throw new IOException("Post-write verification failed for " + stagedArtefact
                        + ": device source hash does not match the stored copy");
            } else {
                // Device could not hash the source: commit the bytes but keep the
                // evidence PENDING until a source comparison is possible.
                Path committed = commitStaged(session, evidence, stagedArtefact);
                session.setDestination(committed.toString());
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                        "EVIDENCE_ACQUIRED",
                        "adb://" + serial + source.canonical(),
                        session.getDestination(), session.getSha256(), "SUCCESS",
                        "Authorized ADB acquisition completed via " + session.getAcquisitionMethod()
                                + "; device could not hash the source ("
                                + session.getVerificationMethod()
                                + "), so evidence stays PENDING until a source comparison is possible"
                                + resolutionNote(source));
                auditService.record("VERIFICATION_LIMITED", "AcquisitionSession",
                        session.getAcquisitionId(), Map.of(
                                "algorithm", "SHA-256",
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod())));
            }

            // COMPLETED is saved before the manifest is written. A manifest or save error after
            // this point still reaches the failure handler, which then leaves the evidence alone.
            transition(session, AcquisitionStatus.COMPLETED);
            session.setProgress(100);
            session.setCurrentOperation("done");
            session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            sessionRepository.save(session);
            // The manifest is written before packaging because packageCompletedSession skips
            // packaging when the session records no manifest path.
            writeManifest(session, tracker, verified);
            // The artefact was committed out of staging into original/, so that folder is packaged.
            packageCompletedSession(session, Path.of(session.getDestination()).getParent());
            // A second save persists the current operation that packaging set and then restored.
            return sessionRepository.save(session);

        } catch (AcquisitionPausedException paused) {
            // Resumable pause: not a failure.
            logger.info("Acquisition session {} paused: {}",
                    session.getAcquisitionId(), paused.getMessage());
            // A pause writes the manifest so far and rethrows, without failing the session or
            // logging a custody event, so a later call can resume it.
            writeManifestQuietly(session, tracker);
            throw paused;
        } catch (Exception e) {
            logger.error("ADB acquisition failed: {}", e.getMessage());
            // failSession and the quiet manifest write run before custody logging, so the session
            // is failed even when the later steps are skipped.
            failSession(session, e);
            writeManifestQuietly(session, tracker);
            // Custody logging needs both the evidence and the case. Without either, the session is
            // still failed and the error rethrown. A session that had already completed (a late
            // manifest or save failure) keeps its evidence as it is.
            if (evidence != null && session.getCaseEntity() != null
                    && session.getStatus() != AcquisitionStatus.COMPLETED) {
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                        "ACQUISITION_FAILED", session.getSource(), session.getDestination(),
                        null, "FAILED",
                        "[" + session.getFailureCode() + "] " + sanitizeMessage(e));
                // This runs only for a session that did not reach COMPLETED, so a late failure
                // cannot downgrade evidence that was already committed.
                transitionEvidenceAfterFailure(evidence);
            }
            // The original exception is rethrown to the caller after every piece of cleanup.
            throw e;
        }
    }

    /**
     * Packages a completed acquisition — strictly best effort. Failures are
     * logged and never propagate. Finishes by restoring the {@code "done"}
     * current operation.
     */
    private void packageCompletedSession(AcquisitionSession session, Path staging) {
        // Packaging and restoring the final state sit in separate try blocks, so a packaging
        // failure cannot stop the "done" operation from being saved.
        try {
            Path base = storageService.baseFor(session.getDestinationRoot());
            Path metadataDir = storageService.metadataDirectory(
                    session.getCaseEntity().getCaseNumber(),
                    session.getEvidenceEntity().getEvidenceNumber(), base);
            String manifestPath = session.getManifestPath();
            // Packaging needs the manifest written just before it; without a recorded path, the
            // step is skipped with a warning instead of failing.
            if (manifestPath == null || manifestPath.isBlank()) {
                logger.warn("Skipping packaging for session {}: no manifest path recorded",
                        session.getAcquisitionId());
            } else {
                // This operation is visible only while packaging runs; the block below sets it
                // back to "done".
                session.setCurrentOperation("finalize:package");
                packagerService.packageSession(session, staging,
                        Path.of(manifestPath), metadataDir);
            }
        } catch (Exception packagingError) {
            logger.warn("Evidence packaging failed for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(packagingError));
        }
        // A failure to save here is logged only; the session has already been saved as COMPLETED.
        try {
            session.setCurrentOperation("done");
            sessionRepository.save(session);
        } catch (Exception persistError) {
            logger.warn("Could not restore final state for session {} (acquisition result stands): {}",
                    session.getAcquisitionId(), sanitizeMessage(persistError));
        }
    }

    /**
     * One resolution pass over the requested device path: the path is
     * canonicalised across symlinks where the device supports it and the result
     * is classified file vs. directory.
     *
     * @throws IOException for empty or relative paths, missing or broken paths,
     *                     and objects that are neither files nor directories
     */
    private ResolvedSource resolveSource(String serial, String requestedPath)
            throws IOException, InterruptedException {
        // A null path is treated as empty, so it fails with the same "path is required" error.
        String requested = requestedPath == null ? "" : requestedPath.trim();
        if (requested.isEmpty()) {
            throw new IOException("A device source path is required.");
        }
        // Runs of slashes are collapsed, then trailing slashes are stripped except from the root.
        // For example, "//sdcard///DCIM//" becomes "/sdcard/DCIM", while "///" stays "/".
        String normalized = requested.replaceAll("/+", "/");
        if (normalized.length() > 1) {
            normalized = normalized.replaceAll("/+$", "");
        }
        String canonical = null;
        try {
            // Canonicalisation is optional. Any failure other than a cancel is logged at debug
            // level, and the normalised path is used instead.
            canonical = adbCommandRunner.canonicalize(serial, normalized);
        } catch (InterruptedException cancelled) {
            throw cancelled;
        } catch (Exception unresolved) {
            logger.debug("readlink resolution unavailable for {}: {}",
                    normalized, unresolved.getMessage());
        }
        String target = canonical != null ? canonical : normalized;
        String type = null;
        try {
            // The type is probed on the canonical path when one was returned, so a symlink is
            // classified by what it points to.
            type = adbCommandRunner.probePathType(serial, target);
        } catch (InterruptedException cancelled) {
            throw cancelled;
        } catch (Exception unprobed) {
            logger.debug("type probe unavailable for {}: {}", target, unprobed.getMessage());
        }
        if (canonical == null) {
            canonical = normalized;
        }
        // The absolute check runs on the canonical path. A relative request therefore passes only
        // if canonicalisation returned an absolute path.
        if (!canonical.startsWith("/")) {
            throw new IOException("Device source path must be absolute: " + requested);
        }
        if (type == null) {
            // Probe unavailable: trust an explicit trailing slash as a directory
            // declaration, otherwise acquire as a single file.
            type = requestedPath.endsWith("/")
                    ? "DIRECTORY" : "FILE";
        } else if ("FILE".equals(type) && requestedPath.endsWith("/")) {
            // A trailing slash overrides a FILE probe, so the request is handled as a directory
            // listing.
            type = "DIRECTORY";
        }
        // MISSING, BROKEN_LINK and OTHER each end the acquisition before any pull. Any other type
        // is returned as it is, and directory() treats it as a file.
        if ("MISSING".equals(type)) {
            throw new IOException("No such file or directory on device: " + requested
                    + (canonical.equals(normalized) ? "" : " (resolved to " + canonical + ")"));
        }
        if ("BROKEN_LINK".equals(type)) {
            throw new IOException("Symbolic link cannot be resolved on device "
                    + "(dangling link or symlink loop): " + requested);
        }
        if ("OTHER".equals(type)) {
            throw new IOException("Path is neither a regular file nor a directory on device: "
                    + requested);
        }
        return new ResolvedSource(requested, canonical, type);
    }

    /**
     * Enumerates a canonical directory tree, accepting a partial listing when
     * some entries came back, while a listing that yields nothing fails.
     *
     * @throws IOException when the directory itself cannot be listed
     */
    private List<String> listSourceFiles(String serial, String remoteRoot, String requested)
            throws IOException, InterruptedException {
        // The tolerant listing is tried first. If it cannot run at all, the strict recursive
        // listing is used, and whatever that listing throws goes to the caller's retry.
        AdbCommandRunner.AdbShellResult listing;
        try {
            listing = adbCommandRunner.findFiles(serial, remoteRoot);
        } catch (InterruptedException cancelled) {
            throw cancelled;
        } catch (Exception unavailable) {
            // Tolerant enumeration unavailable: fall back to the strict recursive
            // listing rather than failing the acquisition.
            logger.debug("Tolerant enumeration unavailable for {}: {}",
                    remoteRoot, unavailable.getMessage());
            return adbCommandRunner.listFilesRecursive(serial, remoteRoot);
        }
        List<String> files = new ArrayList<>();
        // Each non-blank output line, trimmed, is one device path; blank lines and surrounding
        // spaces are dropped.
        for (String line : listing.stdout().split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isBlank()) {
                files.add(trimmed);
            }
        }
        // A failed listing with no entries is an error. Its cause is taken from stderr, or from
        // stdout when stderr is blank, and matched by text against permission and missing-path
        // messages.
        if (files.isEmpty() && !listing.success()) {
            String detail = (listing.stderr().isBlank() ? listing.stdout() : listing.stderr()).trim();
            String lower = detail.toLowerCase(Locale.ROOT);
            if (lower.contains("permission denied")) {
                throw new IOException("Permission denied while enumerating " + remoteRoot
                        + ": " + firstLine(detail));
            }
            if (lower.contains("no such file") || lower.contains("does not exist")) {
                throw new IOException("No such file or directory on device: " + requested
                        + (remoteRoot.equals(requested) ? "" : " (resolved to " + remoteRoot + ")"));
            }
            throw new IOException("Unable to enumerate device directory " + remoteRoot + ": "
                    + firstLine(detail));
        }
        // A failed listing that still returned entries is accepted with a warning. A successful
        // but empty listing returns an empty list, which the caller rejects.
        if (!listing.success()) {
            // Partial listing: real entries came back but the command reported errors.
            logger.warn("Enumeration of {} finished with warnings (exit {}): {}",
                    remoteRoot, listing.exitCode(), firstLine(listing.stderr()));
        }
        return files;
    }

    /**
     * Returns "" for null or blank text; otherwise returns the first line after trimming, split on
     * LF or CRLF and cut to 300 characters.
     */
    private static String firstLine(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String line = text.trim().split("\r?\n")[0];
        return line.length() > 300 ? line.substring(0, 300) : line;
    }

    /** "" or a "; path resolved <requested> -> <canonical>" note. */
    private static String resolutionNote(ResolvedSource source) {
        // The note is empty when no resolution changed the path. For example, "/sdcard/link"
        // resolved to "/data/media/0" adds "; path resolved /sdcard/link -> /data/media/0".
        return source.canonical().equals(source.requested()) ? ""
                : "; path resolved " + source.requested() + " -> " + source.canonical();
    }

    /** Single-file pull + hash, reusing the shared verification path. */
    private Path acquireFile(AcquisitionSession session, String serial, ResolvedSource source,
                             Path staging, Evidence evidence, AcquisitionFileTracker tracker) throws Exception {
        String requested = source.requested();
        String remotePath = source.canonical();
        // The source-side hash may be unavailable on the device.
        session.setCurrentOperation("hash:source");
        String sourceHash = null;
        try {
            // A null or failed device hash leaves sourceHash null, which later selects
            // STORED_REHASH_ONLY and leaves the evidence unverified.
            sourceHash = adbCommandRunner.remoteSha256(serial, remotePath);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // A disconnect here pauses the session, using the base name of the file (or
            // "device_file" at the root) as the destination name. Any other hashing error only
            // logs a warning, and the pull goes ahead.
            if (isDisconnect(e)) {
                String filename = remotePath.substring(remotePath.lastIndexOf('/') + 1);
                pauseForDisconnect(session, evidence, tracker, serial,
                        filename.isBlank() ? "device_file" : filename, e);
            }
            logger.warn("Device cannot hash source {}: {}", remotePath, e.getMessage());
        }

        // Destination file name is the base name of the canonical remote path.
        String filename = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        if (filename.isBlank()) {
            // The path resolved to the filesystem root; fall back to the request.
            filename = requested.substring(requested.lastIndexOf('/') + 1);
        }
        if (filename.isBlank()) {
            filename = "device_file";
        }
        Path destination = staging.resolve(filename);

        session.setCurrentOperation("pull:" + remotePath);
        // The attempt is counted before pulling, so a pull that fails still shows in the tracker's
        // attempted total.
        tracker.noteAttempt();
        AcquisitionRetryPolicy.AttemptResult<Void> pull;
        try {
            // The retry result carries the number of attempts it took, which the tracker records
            // with the success.
            pull = AcquisitionRetryPolicy.runWithRetry(() -> {
                adbCommandRunner.pull(serial, remotePath, destination);
                return null;
            }, 3, 1000L);
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception pullError) {
            if (isDisconnect(pullError)) {
                pauseForDisconnect(session, evidence, tracker, serial, filename, pullError);
            }
            throw pullError;
        }

        session.setCurrentOperation("verify:stored-copy");
        String method = sourceHash == null ? "STORED_REHASH_ONLY" : "ADB_REMOTE_SHA256_COMPARE";
        // The local rehash is the stored hash only when no device hash exists; otherwise the hash
        // from the verification outcome replaces it.
        String storedHash = hashService.calculateSha256(destination);
        if (sourceHash != null) {
            EvidenceVerificationService.VerificationOutcome outcome =
                    verificationService.verifyAgainstSource(destination, false, sourceHash, method);
            storedHash = outcome.storedHash();
            session.setVerifiedAt(outcome.verifiedAtUtc());
        } else {
            // No device hash means no verification time, so the evidence gets a null verified
            // time.
            session.setVerifiedAt(null);
        }

        long size = Files.size(destination);
        FileTypeSniffer.Classification classification =
                FileTypeSniffer.classify(destination, filename);
        tracker.noteSuccess(filename, size, storedHash, pull.attempts(),
                "adb://" + serial + remotePath, classification.category(), classification.method());
        // A single file counts as one of one entries above the base progress of 20.
        syncProgress(session, tracker, 20, 1, 1);

        // These session values are what acquire compares; the evidence fields describe the file
        // under its canonical device path.
        session.setSourceHash(sourceHash);
        session.setSha256(storedHash);
        session.setVerificationMethod(method);
        evidence.setOriginalFilename(filename);
        evidence.setOriginalPath("adb://" + serial + remotePath);
        evidence.setFileSize(size);
        evidence.setSha256(storedHash);
        evidence.setSource("ADB_DEVICE");
        return destination;
    }

    /** Directory pull, per-entry hashing, failure-aware tree verification. */
    private Path acquireDirectory(AcquisitionSession session, String serial, ResolvedSource source,
                                  Path staging, Evidence evidence,
                                  AcquisitionFileTracker tracker, boolean resuming) throws Exception {
        String remoteRoot = source.canonical();
        // The same root name is used for the staged folder and for any pause, so a resume finds
        // the folder the checkpoint refers to.
        String destRootName = resumeDestRootName(session, source.requested());
        session.setCurrentOperation("pull:listing");
        List<String> files;
        try {
            // The listing is retried as a whole; value() unwraps the path list from the retry
            // result.
            files = AcquisitionRetryPolicy.runWithRetry(
                    () -> listSourceFiles(serial, remoteRoot, source.requested()), 3, 1000L).value();
        } catch (InterruptedException | CancellationException cancelled) {
            throw cancelled;
        } catch (Exception listingError) {
            if (isDisconnect(listingError)) {
                pauseForDisconnect(session, evidence, tracker, serial, destRootName, listingError);
            }
            // Any other listing error is wrapped with its sanitised message and fails the
            // acquisition.
            throw new IOException("Unable to list device directory " + remoteRoot
                    + ": " + sanitizeMessage(listingError));
        }
        // An empty listing, including one produced by the fallback, fails the acquisition instead
        // of committing an empty directory.
        if (files.isEmpty()) {
            throw new IOException("No readable files found on device at " + remoteRoot);
        }

        Path destRoot = staging.resolve(destRootName);
        Files.createDirectories(destRoot);

        // Counts entries that reached a pull, whether it succeeded or failed. Rejected entries and
        // entries reused from the checkpoint are not counted, so progress can stay below the
        // listed total.
        int processed = 0;
        boolean skippedAny = false;
        // Remote paths that are known good: files reused from the checkpoint and files pulled in
        // this run. The tree hash below is built from this list.
        List<String> pulled = new ArrayList<>();
        // On resume, reuse checkpointed files whose staged copy still hashes as recorded.
        Set<String> claimedStaged = new HashSet<>();
        // On resume, the skipped flag is carried over from the checkpoint. Each completed file is
        // reused only if its staged copy still exists and hashes to the recorded value, ignoring
        // case.
        if (resuming && session.getCheckpointJson() != null) {
            AcquisitionCheckpoint resumeCheckpoint = readCheckpoint(session);
            skippedAny = resumeCheckpoint.isSkipped();
            for (AcquisitionCheckpoint.CompletedFile kept : resumeCheckpoint.getCompleted()) {
                Path staged;
                try {
                    // A checkpoint entry whose name cannot be mapped is ignored here; if the
                    // listing still contains it, the main loop pulls it again.
                    staged = destRoot.resolve(DevicePathSanitizer.toStagedRelative(kept.relative()));
                } catch (RuntimeException unresolvable) {
                    continue;
                }
                boolean intact = false;
                try {
                    intact = Files.exists(staged)
                            && hashService.calculateSha256(staged).equalsIgnoreCase(kept.sha256());
                } catch (Exception e) {
                    // A staged copy that cannot be read is treated like one that changed: it is
                    // not reused, and the main loop pulls it again.
                    logger.warn("Checkpoint file {} changed or unreadable, re-pulling: {}",
                            kept.relative(), e.getMessage());
                }
                if (intact) {
                    pulled.add(kept.remote());
                    tracker.noteAttempt();
                    // Reused files are recorded with zero attempts because no pull happened in
                    // this run.
                    tracker.noteSuccess(kept.relative(), kept.size(), kept.sha256(), 0,
                            "adb://" + serial + kept.remote(),
                            categoryOf(kept.category()),
                            methodOf(kept.detectionMethod()));
                    updateEvidenceMetadata(session, kept.remote());
                }
            }
            // Progress is updated with zero processed entries, so the reused files show up without
            // being counted as pulled.
            syncProgress(session, tracker, 20, 0, files.size());
        }

        for (String remoteFile : files) {
            // Cancellation is checked before each entry, so a long tree can be stopped between
            // pulls.
            throwIfCancelled();
            // The "/" suffix keeps a sibling such as "/sdcard/DCIM2" from passing as inside
            // "/sdcard/DCIM"; the root "/" already ends in it. An entry outside the root is
            // recorded as a failed entry, and that later fails the whole acquisition.
            if (!remoteFile.equals(remoteRoot)
                    && !remoteFile.startsWith(remoteRoot.endsWith("/") ? remoteRoot : remoteRoot + "/")) {
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(remoteFile, AcquisitionFailureCode.UNEXPECTED,
                        "path escapes the acquisition scope", 1);
                continue;
            }
            // For example, root "/sdcard/DCIM" and entry "/sdcard/DCIM/Camera/a.jpg" give
            // "Camera/a.jpg". The root itself gives a blank result, and any name containing "..",
            // even "a..b.jpg", is refused.
            String relative = remoteFile.substring(remoteRoot.length()).replaceAll("^/+", "");
            if (relative.isBlank() || relative.contains("..")) {
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(relative.isBlank() ? remoteFile : relative,
                        AcquisitionFailureCode.UNEXPECTED,
                        "path escapes the staging root", 1);
                continue;
            }
            // Flatten the relative path into a single staged file name.
            String flat = relative.replace('/', '_');
            String stagedFlat;
            try {
                stagedFlat = DevicePathSanitizer.toStagedRelative(flat);
            } catch (IllegalArgumentException bad) {
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(remoteFile, AcquisitionFailureCode.UNEXPECTED,
                        "unsupported device path: " + bad.getMessage(), 1);
                continue;
            }
            Path target;
            try {
                // Path.resolve throws InvalidPathException, a subclass of
                // IllegalArgumentException, for names the local file system cannot hold.
                target = destRoot.resolve(stagedFlat).normalize();
            } catch (IllegalArgumentException bad) {
                // Pathological but well-formed device names must not sink the job.
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(remoteFile, AcquisitionFailureCode.UNEXPECTED,
                        "unsupported device path: " + bad.getMessage(), 1);
                continue;
            }
            // After normalisation the target must still lie under the staged root folder; anything
            // else is recorded as a failed entry.
            if (!target.startsWith(destRoot)) {
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(relative, AcquisitionFailureCode.UNEXPECTED,
                        "path escapes the staging root", 1);
                continue;
            }
            // Two sources may flatten to one staged file (case-insensitive stores
            // would share a path too) — refuse the collision instead of letting
            // the second pull overwrite the first.
            if (!claimedStaged.add(stagedFlat.toLowerCase(Locale.ROOT))) {
                // For example, "IMG.jpg" and "img.jpg" both claim "img.jpg", so the second one is
                // refused. Files reused from the checkpoint claim their names here too, because
                // this check runs before the reuse check.
                skippedAny = true;
                tracker.noteAttempt();
                tracker.noteFailure(remoteFile, AcquisitionFailureCode.UNEXPECTED,
                        "destination name collides with another acquired file: " + stagedFlat, 1);
                continue;
            }
            // The reuse check comes after the scope and collision checks, so a reused file still
            // reserves its staged name.
            if (pulled.contains(remoteFile)) {
                continue; // already covered by the verified checkpoint
            }
            session.setCurrentOperation("pull:" + remoteFile);
            tracker.noteAttempt();
            try {
                // The size and hash are read only after the pull succeeds. The path is added to
                // the pulled list only then, so a failed pull never enters the tree hash.
                int attempts = AcquisitionRetryPolicy.runWithRetry(() -> {
                    adbCommandRunner.pull(serial, remoteFile, target);
                    return null;
                }, 3, 1000L).attempts();
                long size = Files.size(target);
                String storedHash = hashService.calculateSha256(target);
                pulled.add(remoteFile);
                FileTypeSniffer.Classification classification =
                        FileTypeSniffer.classify(target, target.getFileName().toString());
                // The tracker records the flattened name, not the sanitised staged name.
                tracker.noteSuccess(flat, size, storedHash, attempts,
                        "adb://" + serial + remoteFile, classification.category(),
                        classification.method());
                updateEvidenceMetadata(session, remoteFile);
            } catch (InterruptedException | CancellationException cancelled) {
                throw cancelled;
            } catch (Exception fileError) {
                // A disconnect pauses the session. Any other error is classified, recorded as a
                // failed entry, and the loop moves on to the next file.
                if (isDisconnect(fileError)) {
                    pauseForDisconnect(session, evidence, tracker, serial,
                            destRoot.getFileName().toString(), fileError);
                }
                tracker.noteFailure(remoteFile, AcquisitionFailureClassifier.classify(fileError),
                        sanitizeMessage(fileError), 1);
            }
            processed++;
            syncProgress(session, tracker, 20, processed, files.size());
        }
        // A final update covers a loop in which every entry was rejected or reused, so progress is
        // never left stale.
        syncProgress(session, tracker, 20, processed, files.size());

        // Hash the remote tree and compare against the pulled tree. Inability to
        // hash the remote is an honest "unknown", not a forced mismatch; any
        // skipped or failed entry makes an honest comparison impossible.
        session.setCurrentOperation("hash:source-tree");
        String sourceHash = null;
        String method = "STORED_REHASH_ONLY";
        try {
            throwIfCancelled();
            // Any skipped or failed entry drops to the catch below. The source hash stays null and
            // the method stays STORED_REHASH_ONLY, which records an unknown result rather than a
            // mismatch.
            if (skippedAny || tracker.hasFailures()) {
                throw new IOException("some remote entries were skipped or failed, cannot compare full trees");
            }
            Map<String, String> remoteHashes = adbCommandRunner.remoteSha256ForTree(serial, remoteRoot);
            List<String> expectedEntries = new ArrayList<>();
            // Each expected entry is the staged name, a colon and the device hash, for example
            // "Camera_a.jpg:<hex>". The entries are sorted, joined with "\n", encoded as UTF-8 and
            // hashed with SHA-256 to give the source tree hash.
            for (String remoteFile : pulled) {
                String flat = remoteFile.substring(remoteRoot.length())
                        .replaceAll("^/+", "").replace('/', '_');
                String remoteHash = remoteHashes.get(remoteFile);
                // A single file the device did not hash makes the whole tree result unknown, not a
                // mismatch.
                if (remoteHash == null) {
                    throw new IOException("device did not hash " + remoteFile);
                }
                // The expected tree uses the staged names, as the stored tree does.
                expectedEntries.add(DevicePathSanitizer.toStagedRelative(flat) + ':' + remoteHash);
            }
            expectedEntries.sort(Comparator.naturalOrder());
            MessageDigest treeDigest =
                    MessageDigest.getInstance("SHA-256");
            sourceHash = toHex(treeDigest.digest(
                    String.join("\n", expectedEntries).getBytes(StandardCharsets.UTF_8)));
            method = "ADB_REMOTE_SHA256_COMPARE";
        } catch (InterruptedException e) {
            throw e; // a cancel must never look like a tree-hash problem
        } catch (Exception e) {
            logger.warn("Device tree hash unavailable for {}: {}", remoteRoot, e.getMessage());
        }

        session.setCurrentOperation("verify:stored-tree");
        // The stored tree is hashed locally, then replaced by the verification outcome's stored
        // hash when a source tree hash exists.
        String storedHash = hashService.calculateDirectorySha256(destRoot);
        if (sourceHash != null) {
            EvidenceVerificationService.VerificationOutcome outcome =
                    verificationService.verifyAgainstSource(destRoot, true, sourceHash, method);
            storedHash = outcome.storedHash();
            session.setVerifiedAt(outcome.verifiedAtUtc());
        } else {
            session.setVerifiedAt(null);
        }

        session.setSourceHash(sourceHash);
        session.setSha256(storedHash);
        session.setVerificationMethod(method);
        evidence.setOriginalFilename(destRoot.getFileName().toString());
        evidence.setOriginalPath("adb://" + serial + remoteRoot);
        // The evidence size is the total bytes the tracker recorded, including files reused from
        // the checkpoint.
        evidence.setFileSize(tracker.getBytesAcquired());
        evidence.setSha256(storedHash);
        evidence.setSource("ADB_DEVICE");
        // The staged root folder is returned; acquire commits it only after the failure and hash
        // checks pass.
        return destRoot;
    }

}
