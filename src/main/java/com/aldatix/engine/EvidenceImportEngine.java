/*
 * Imports a local file or folder as evidence for an acquisition session. The source is hashed and
 * copied into a per-acquisition staging directory, and the stored copy is checked against the
 * source hash; only a matching copy is committed to the evidence's original directory. acquire
 * drives the session through PREPARING, ACQUIRING, HASHING, VERIFYING and COMPLETED, saving it
 * after each step. importFile or importDirectory do the copying and fill in the session's hashes
 * and the evidence metadata. A tracker created for each call collects attempts, successes and
 * failures, which feed the progress counters and the manifest; any failure marks the session
 * FAILED, writes a failure manifest, logs a custody event and rethrows.
 */
package com.aldatix.engine;

import com.aldatix.domain.AcquisitionMethod;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component chosen through supports(...) for the import methods; its fields hold only
 * injected services, and the tracker and paths for each run live inside each acquire call.
 */
@Component
public class EvidenceImportEngine implements AcquisitionEngine {

    private static final Logger logger = LoggerFactory.getLogger(EvidenceImportEngine.class);

    private final HashService hashService;
    private final ChainOfCustodyService chainOfCustodyService;
    private final AcquisitionSessionRepository sessionRepository;
    private final EvidenceStorageService storageService;
    private final EvidenceVerificationService verificationService;
    private final EvidenceService evidenceService;
    private final AuditService auditService;
    private final AcquisitionManifestService manifestService;

    public EvidenceImportEngine(HashService hashService,
                                ChainOfCustodyService chainOfCustodyService,
                                AcquisitionSessionRepository sessionRepository,
                                EvidenceStorageService storageService,
                                EvidenceVerificationService verificationService,
                                EvidenceService evidenceService,
                                AuditService auditService,
                                AcquisitionManifestService manifestService) {
        this.hashService = hashService;
        this.chainOfCustodyService = chainOfCustodyService;
        this.sessionRepository = sessionRepository;
        this.storageService = storageService;
        this.verificationService = verificationService;
        this.evidenceService = evidenceService;
        this.auditService = auditService;
        this.manifestService = manifestService;
    }

    @Override
    public boolean supports(String acquisitionMethod) {
        // Matches the name against IMPORT_FILE, IMPORT_DIRECTORY and IMPORT_FORENSIC_IMAGE
        // ignoring case, so "import_file" is accepted, and a null method returns false instead of
        // throwing. A forensic image goes down the same path as any other file, because acquire
        // branches only on whether the source is a directory.
        return acquisitionMethod != null && (
                AcquisitionMethod.IMPORT_FILE.name()
                        .equalsIgnoreCase(acquisitionMethod)
                        || AcquisitionMethod.IMPORT_DIRECTORY.name()
                        .equalsIgnoreCase(acquisitionMethod)
                        || AcquisitionMethod.IMPORT_FORENSIC_IMAGE.name()
                        .equalsIgnoreCase(acquisitionMethod));
    }

    @Override
    public AcquisitionSession acquire(AcquisitionSession session) throws Exception {
        Evidence evidence = session.getEvidenceEntity();
        // The tracker must exist before the try block because both the success manifest and the
        // failure manifest read it.
        AcquisitionFileTracker tracker = new AcquisitionFileTracker();

        try {
            transition(session, AcquisitionStatus.PREPARING);
            session.setStartTime(OffsetDateTime.now(ZoneOffset.UTC));
            session.setToolVersion(ChunkatVersion.toolLabel(null));
            session.setProgress(5);
            // Clearing the failure code and the counters lets a reused session start from zero;
            // failSession later keeps any code set during this run.
            session.setFailureCode(null);
            resetCounters(session);
            sessionRepository.save(session);

            // A relative source resolves against the working directory, and normalizing removes
            // "." and ".." segments before the existence check, hashing and copying.
            Path source = Paths.get(session.getSource()).toAbsolutePath().normalize();
            if (!Files.exists(source)) {
                throw new IOException("Source path does not exist: " + source);
            }

            Path base = storageService.baseFor(session.getDestinationRoot());
            storageService.prepareEvidenceLayout(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), base);
            // The acquisition is written to a staging directory first; only a verified
            // copy is committed to the final original directory.
            Path staging = storageService.stagingDirectory(session.getCaseEntity().getCaseNumber(),
                    evidence.getEvidenceNumber(), session.getAcquisitionId(), base);
            session.setDestination(staging.toString());

            transition(session, AcquisitionStatus.ACQUIRING);
            session.setProgress(20);
            session.setCurrentOperation("copy:source");
            sessionRepository.save(session);

            // Files.isDirectory follows symbolic links by default, so a link to a folder is
            // imported as a folder.
            boolean directory = Files.isDirectory(source);
            Path stagedArtefact = directory
                    ? importDirectory(session, source, staging, evidence, tracker)
                    : importFile(session, source, staging, evidence, tracker);

            // HASHING and VERIFYING are entered here only to step the state machine and the
            // progress; importFile or importDirectory already computed both hashes.
            transition(session, AcquisitionStatus.HASHING);
            session.setProgress(85);
            session.setCurrentOperation("verify:stored-copy");
            sessionRepository.save(session);

            transition(session, AcquisitionStatus.VERIFYING);
            session.setProgress(95);
            sessionRepository.save(session);

            evidenceService.transitionIntegrity(evidence, "VERIFYING",
                    "post-write verification of " + session.getAcquisitionMethod());
            // Verification holds only when the source hash is set and equals the stored hash
            // ignoring case, so hex that differs only in letter case still matches; a null source
            // hash counts as a mismatch.
            boolean verified = session.getSourceHash() != null
                    && session.getSourceHash().equalsIgnoreCase(session.getSha256());

            // Per-file failures are checked before the hash comparison, so a partial folder import
            // fails with the first recorded failure's code rather than as an integrity mismatch;
            // failSession then keeps this code.
            if (tracker.hasFailures()) {
                session.setFailureCode(tracker.getFailures().get(0).failureCode());
                throw new IOException("Acquisition incomplete: " + tracker.getFailed()
                        + " of " + tracker.getAttempted() + " file(s) failed; see manifest.");
            }
            // A mismatch sets the evidence to FAILED_VERIFICATION and writes an audit entry before
            // throwing. The catch block then leaves that status alone, because
            // transitionEvidenceToAcquisitionFailed acts only on PENDING, VERIFYING or VERIFIED.
            if (!verified) {
                evidenceService.transitionIntegrity(evidence, "FAILED_VERIFICATION",
                        "source hash " + session.getSourceHash()
                                + " does not match stored hash " + session.getSha256());
                auditService.record("INTEGRITY_FAILURE", "AcquisitionSession", session.getAcquisitionId(),
                        Map.of("algorithm", "SHA-256",
                                "sourceHash", String.valueOf(session.getSourceHash()),
                                "storedHash", String.valueOf(session.getSha256()),
                                "method", String.valueOf(session.getVerificationMethod())));
                throw new IOException("Post-write verification failed for " + stagedArtefact
                        + ": source hash " + session.getSourceHash()
                        + " does not match stored hash " + session.getSha256());
            }

            // Verification passed: only now may the evidence move to its final stored name.
            Path committed = commitStaged(session, evidence, stagedArtefact);
            session.setDestination(committed.toString());

            // Timestamps and the VERIFIED status are set only after the commit returns, so a
            // failed commit leaves the evidence in VERIFYING, which the catch block turns into
            // ACQUISITION_FAILED.
            evidence.setAcquiredAt(OffsetDateTime.now(ZoneOffset.UTC));
            evidence.setAcquiredBy(session.getExaminer());
            evidence.setVerifiedAt(session.getVerifiedAt());
            evidenceService.transitionIntegrity(evidence, "VERIFIED",
                    "source and stored SHA-256 match via " + session.getVerificationMethod());
            chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                    "EVIDENCE_IMPORTED", session.getSource(), session.getDestination(),
                    session.getSha256(), "SUCCESS",
                    "Evidence imported via " + session.getAcquisitionMethod()
                            + "; source and stored SHA-256 match ("
                            + session.getVerificationMethod() + ")");
            auditService.record("VERIFICATION", "AcquisitionSession", session.getAcquisitionId(),
                    Map.of("verified", "true",
                            "algorithm", "SHA-256",
                            "sourceHash", String.valueOf(session.getSourceHash()),
                            "storedHash", String.valueOf(session.getSha256()),
                            "method", String.valueOf(session.getVerificationMethod())));
            transition(session, AcquisitionStatus.COMPLETED);
            session.setProgress(100);
            session.setCurrentOperation("done");
            session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
            // The session is saved as COMPLETED before the manifest is written. If the manifest
            // then throws, the catch block still runs; should the state machine reject COMPLETED
            // to FAILED, the status stays COMPLETED.
            sessionRepository.save(session);
            writeManifest(session, tracker, true);
            return sessionRepository.save(session);
        } catch (Exception e) {
            logger.error("Evidence import failed: {}", e.getMessage());
            failSession(session, e);
            writeManifestQuietly(session, tracker);
            // The custody event and the evidence status change need both the evidence and its
            // case. The original exception is rethrown after all cleanup, so callers see the real
            // cause.
            if (evidence != null && session.getCaseEntity() != null) {
                chainOfCustodyService.logEvent(evidence, session.getCaseEntity(),
                        "EVIDENCE_IMPORT_FAILED", session.getSource(), session.getDestination(),
                        null, "FAILED", "[" + session.getFailureCode() + "] "
                                + AbstractAdbAcquisitionEngine.sanitizeMessage(e));
                transitionEvidenceToAcquisitionFailed(evidence);
            }
            throw e;
        }
    }

    /**
     * Builds the original directory from the same destination root as the staging area and asks
     * the storage service to commit the staged file or folder there under its staged name; for
     * example, a staged report.pdf targets <original>/report.pdf. The returned path becomes the
     * session's destination.
     */
    private Path commitStaged(AcquisitionSession session, Evidence evidence, Path stagedArtefact)
            throws IOException {
        Path originalDir = storageService.originalDirectory(session.getCaseEntity().getCaseNumber(),
                evidence.getEvidenceNumber(),
                storageService.baseFor(session.getDestinationRoot()));
        session.setCurrentOperation("commit:final-store");
        return storageService.commitStaged(stagedArtefact,
                originalDir.resolve(stagedArtefact.getFileName().toString()));
    }

    /**
     * Writes the manifest of tracked files and failures with a SHA-256 verification section, then
     * stores the manifest's path and its own hash on the session and saves it. verified is true
     * only on the success path, and a null verification time is written as null rather than as
     * text.
     */
    private void writeManifest(AcquisitionSession session, AcquisitionFileTracker tracker, boolean verified)
            throws Exception {
        AcquisitionManifestService.ManifestRecord record = manifestService.writeManifest(session,
                tracker.getFiles(), tracker.getFailures(),
                new AcquisitionManifestService.VerificationSection(
                        "SHA-256",
                        session.getSourceHash(),
                        session.getSha256(),
                        verified,
                        session.getVerificationMethod(),
                        session.getVerifiedAt() == null ? null : session.getVerifiedAt().toString()));
        session.setManifestPath(record.path().toString());
        session.setManifestSha256(record.sha256());
        sessionRepository.save(session);
    }

    /**
     * On the failure path, a manifest error is only logged, so it cannot replace the exception
     * that acquire rethrows.
     */
    private void writeManifestQuietly(AcquisitionSession session, AcquisitionFileTracker tracker) {
        try {
            writeManifest(session, tracker, false);
        } catch (Exception manifestError) {
            logger.warn("Unable to write failure manifest for session {}: {}",
                    session.getAcquisitionId(), manifestError.getMessage());
        }
    }

    /**
     * Maps the integrity status after a failed run: PENDING or VERIFYING becomes
     * ACQUISITION_FAILED, and VERIFIED drops back to VERIFYING so the stored copy is re-verified.
     * Any other status, such as FAILED_VERIFICATION, is left unchanged, and a transition the
     * service rejects with IllegalStateException is logged while the status is kept.
     */
    private void transitionEvidenceToAcquisitionFailed(Evidence evidence) {
        try {
            String status = evidence.getIntegrityStatus();
            if ("PENDING".equals(status) || "VERIFYING".equals(status)) {
                evidenceService.transitionIntegrity(evidence, "ACQUISITION_FAILED",
                        "acquisition threw before verification completed");
            } else if ("VERIFIED".equals(status)) {
                evidenceService.transitionIntegrity(evidence, "VERIFYING",
                        "failed re-acquisition; stored copy must be re-verified");
            }
        } catch (IllegalStateException transitionError) {
            logger.warn("Keeping evidence {} integrity status {}: {}",
                    evidence.getEvidenceNumber(), evidence.getIntegrityStatus(),
                    transitionError.getMessage());
        }
    }

    /**
     * The assertion runs before the status is set, so an illegal transition throws and leaves the
     * session status unchanged.
     */
    private void transition(AcquisitionSession session, AcquisitionStatus to) {
        // Validate the transition against the central state machine.
        EvidenceStateMachine.assertSessionTransition(session.getStatus(), to);
        session.setStatus(to);
    }

    /**
     * Zeroes the counters that syncProgress later overwrites from the tracker.
     */
    private void resetCounters(AcquisitionSession session) {
        session.setFilesAttempted(0);
        session.setFilesSucceeded(0);
        session.setFilesFailed(0);
        session.setBytesAcquired(0L);
        session.setCurrentOperation(null);
    }

    private void failSession(AcquisitionSession session, Exception e) {
        // A code already set in this run, such as the first tracker failure's code, wins over the
        // classifier; a blank code counts as unset.
        if (session.getFailureCode() == null || session.getFailureCode().isBlank()) {
            session.setFailureCode(AcquisitionFailureClassifier.classify(e).name());
        }
        try {
            transition(session, AcquisitionStatus.FAILED);
        } catch (IllegalStateException transitionError) {
            logger.warn("Session {} already terminal, keeping status {}",
                    session.getAcquisitionId(), session.getStatus());
        }
        // The sanitized message and end time are stored whether or not the FAILED transition was
        // accepted.
        session.setErrorMessage(AbstractAdbAcquisitionEngine.sanitizeMessage(e));
        session.setEndTime(OffsetDateTime.now(ZoneOffset.UTC));
        sessionRepository.save(session);
    }

    private void syncProgress(AcquisitionSession session, AcquisitionFileTracker tracker,
                              int baseProgress, int fileIndex, int fileCount) {
        session.setFilesAttempted(tracker.getAttempted());
        session.setFilesSucceeded(tracker.getSucceeded());
        session.setFilesFailed(tracker.getFailed());
        session.setBytesAcquired(tracker.getBytesAcquired());
        session.setCategoryStatsJson(tracker.categoryStatsJson());
        // Copying maps onto progress 20 to 80: the base plus the finished share of 60 points. For
        // example, 3 of 10 files gives 20 + round(0.3 * 60) = 38, and one file of one gives 80.
        // Math.max avoids division by zero when fileCount is 0, and the cap keeps the copy phase
        // below the 85 set for hashing.
        int progress = baseProgress + (int) Math.round((fileIndex / (double) Math.max(1, fileCount)) * 60);
        session.setProgress(Math.min(progress, 80));
        sessionRepository.save(session);
    }

    private Path importFile(AcquisitionSession session,
                            Path source,
                            Path staging,
                            Evidence evidence,
                            AcquisitionFileTracker tracker) throws IOException, NoSuchAlgorithmException, InterruptedException {
        session.setCurrentOperation("hash:source");
        // The source is hashed before the copy, so verification compares the stored copy with the
        // content as it was read before copying.
        String sourceHash = hashService.calculateSha256(source);
        String filename = source.getFileName().toString();
        // The staged name goes through the shared sanitizer, never a raw
        // staging.resolve(name) (which would let "../.." break out of the tree).
        String stagedName;
        // Each of the three rejections below records one attempt and one failure before throwing,
        // so the failure manifest still lists this source file.
        try {
            stagedName = DevicePathSanitizer.toStagedRelative(filename);
        } catch (IllegalArgumentException bad) {
            tracker.noteAttempt();
            tracker.noteFailure(source.toString(), AcquisitionFailureCode.UNEXPECTED,
                    "unsupported source filename: " + bad.getMessage(), 1);
            throw new IOException("Cannot stage source file: " + bad.getMessage());
        }
        Path target;
        try {
            // Path.resolve reports a name it cannot use with InvalidPathException, a subclass of
            // IllegalArgumentException, which is caught here.
            target = staging.resolve(stagedName).normalize();
        } catch (IllegalArgumentException bad) {
            tracker.noteAttempt();
            tracker.noteFailure(source.toString(), AcquisitionFailureCode.UNEXPECTED,
                    "unsupported source filename: " + bad.getMessage(), 1);
            throw new IOException("Cannot stage source file: " + bad.getMessage());
        }
        // After normalizing, the target must still lie under staging. startsWith compares whole
        // path segments, so a sibling such as "<staging>-x" does not count as inside.
        if (!target.startsWith(staging)) {
            tracker.noteAttempt();
            tracker.noteFailure(source.toString(), AcquisitionFailureCode.UNEXPECTED,
                    "path escapes the staging root", 1);
            throw new IOException("Source filename escapes the staging root: " + filename);
        }
        Files.createDirectories(target.getParent());
        // Clears a read-only flag on any file already at the target, so REPLACE_EXISTING can
        // overwrite it.
        prepareTarget(target);
        session.setCurrentOperation("copy:" + filename);
        tracker.noteAttempt();
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        session.setCurrentOperation("verify:stored-copy");
        // Re-reads the stored copy and compares it with the source hash; the flag is false here
        // and true for the folder tree. The resulting stored hash, method and time become the
        // session's verification record.
        var outcome = verificationService.verifyAgainstSource(
                target, false, sourceHash, "IMPORT_SOURCE_COMPARE");
        FileTypeSniffer.Classification classification =
                FileTypeSniffer.classify(target, filename);
        tracker.noteSuccess(filename, Files.size(target), outcome.storedHash(), 1,
                source.toString(), classification.category(), classification.method());
        // With one file of one, progress reaches the 80 cap.
        syncProgress(session, tracker, 20, 1, 1);
        long size = Files.size(target);
        session.setSourceHash(sourceHash);
        session.setSha256(outcome.storedHash());
        session.setVerificationMethod(outcome.method());
        session.setVerifiedAt(outcome.verifiedAtUtc());
        evidence.setOriginalFilename(filename);
        evidence.setOriginalPath(source.toString());
        evidence.setFileSize(size);
        evidence.setSha256(outcome.storedHash());
        evidence.setSource("IMPORTED_FILE");
        return target;
    }

    private Path importDirectory(AcquisitionSession session,
                                 Path source,
                                 Path staging,
                                 Evidence evidence,
                                 AcquisitionFileTracker tracker) throws IOException, NoSuchAlgorithmException, InterruptedException {
        session.setCurrentOperation("hash:source-tree");
        String sourceHash;
        // The tree hash maps each name through the same sanitizer used for staging, so a name that
        // cannot be staged fails the whole import as an IOException before anything is copied.
        try {
            sourceHash = hashService.calculateDirectorySha256(source,
                    DevicePathSanitizer::toStagedRelative);
        } catch (IllegalArgumentException bad) {
            throw new IOException("Source folder holds a filename that cannot be staged safely: "
                    + bad.getMessage());
        }
        // Stage under the source folder's own name, sanitized via the shared helper.
        Path destRoot = staging.resolve(DevicePathSanitizer.toStagedRelative(source.getFileName().toString()));
        Files.createDirectories(destRoot);
        List<Path> files;
        // Only regular files are collected, so empty subfolders are neither copied nor counted.
        // try-with-resources closes the walk stream and releases its directory handles.
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        if (files.isEmpty()) {
            throw new IOException("Source folder contains no files: " + source);
        }
        // index counts only files that reach the copy step, and skipped files do not advance it;
        // with 2 of 10 skipped, progress ends at 20 + round(0.8 * 60) = 68.
        int index = 0;
        Set<String> claimedStaged = new HashSet<>();
        for (Path file : files) {
            // Checked before each file, so a cancellation stops between copies rather than in the
            // middle of one.
            throwIfCancelled();
            Path relative = source.relativize(file);
            // Every destination segment is sanitized — never a raw relative path.
            String stagedRelative;
            try {
                // Backslashes become forward slashes, so the sanitizer sees the same form on every
                // platform.
                stagedRelative = DevicePathSanitizer.toStagedRelative(
                        relative.toString().replace('\\', '/'));
            } catch (IllegalArgumentException bad) {
                tracker.noteAttempt();
                tracker.noteFailure(relative.toString(), AcquisitionFailureCode.UNEXPECTED,
                        "unsupported source path: " + bad.getMessage(), 1);
                // A rejected path records one attempt and one failure and the loop moves on;
                // acquire later fails the session because the tracker then has failures.
                continue;
            }
            Path target;
            try {
                target = destRoot.resolve(stagedRelative).normalize();
            } catch (IllegalArgumentException bad) {
                tracker.noteAttempt();
                tracker.noteFailure(relative.toString(), AcquisitionFailureCode.UNEXPECTED,
                        "unsupported source path: " + bad.getMessage(), 1);
                continue;
            }
            if (!target.startsWith(destRoot)) {
                tracker.noteAttempt();
                tracker.noteFailure(relative.toString(), AcquisitionFailureCode.UNEXPECTED,
                        "path escapes the staging root", 1);
                continue;
            }
            // Two source files that stage to the same name (ignoring case) must fail
            // explicitly, not overwrite each other.
            if (!claimedStaged.add(stagedRelative.toLowerCase(Locale.ROOT))) {
                tracker.noteAttempt();
                tracker.noteFailure(relative.toString(), AcquisitionFailureCode.UNEXPECTED,
                        "destination name collides with another imported file: " + stagedRelative, 1);
                continue;
            }
            session.setCurrentOperation("copy:" + relative);
            tracker.noteAttempt();
            // A copy, hash or sniff error is classified and recorded for this file only, so one
            // unreadable file does not stop the rest of the tree.
            try {
                Files.createDirectories(target.getParent());
                prepareTarget(target);
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                // Each stored file is hashed on its own for its manifest entry; the whole-tree
                // comparison happens after the loop.
                String storedHash = hashService.calculateSha256(target);
                FileTypeSniffer.Classification classification =
                        FileTypeSniffer.classify(
                                target, target.getFileName().toString());
                tracker.noteSuccess(relative.toString().replace('\\', '/'),
                        Files.size(target), storedHash, 1, file.toString(),
                        classification.category(), classification.method());
            } catch (Exception fileError) {
                tracker.noteFailure(relative.toString(),
                        AcquisitionFailureClassifier.classify(fileError),
                        AbstractAdbAcquisitionEngine.sanitizeMessage(fileError), 1);
            }
            index++;
            syncProgress(session, tracker, 20, index, files.size());
        }
        session.setCurrentOperation("verify:stored-tree");
        // Compares the whole staged tree with the source tree hash, passing true where importFile
        // passes false.
        var outcome = verificationService.verifyAgainstSource(
                destRoot, true, sourceHash, "IMPORT_SOURCE_COMPARE");
        session.setSourceHash(sourceHash);
        session.setSha256(outcome.storedHash());
        session.setVerificationMethod(outcome.method());
        session.setVerifiedAt(outcome.verifiedAtUtc());
        // The evidence size is the tracker's byte total for the run, not the size of the source
        // folder.
        long totalBytes = tracker.getBytesAcquired();
        evidence.setOriginalFilename(destRoot.getFileName().toString());
        evidence.setOriginalPath(source.toString());
        evidence.setFileSize(totalBytes);
        evidence.setSha256(outcome.storedHash());
        evidence.setSource("IMPORTED_FOLDER");
        return destRoot;
    }

    // Honour cancellation at file-loop boundaries: an interrupted thread stops the
    // remaining file copies with an InterruptedException.
    private void throwIfCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Acquisition job was cancelled by the examiner.");
        }
    }

    /**
     * A failure to clear the flag is only logged; if the file still cannot be replaced, the copy
     * that follows reports its own error.
     */
    private void prepareTarget(Path target) {
        if (Files.exists(target)) {
            try {
                target.toFile().setWritable(true);
            } catch (Exception e) {
                logger.warn("Unable to clear read-only flag on {}: {}", target, e.getMessage());
            }
        }
    }
}
