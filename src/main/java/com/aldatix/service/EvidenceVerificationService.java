package com.aldatix.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Verifies an evidence artefact after it has been written by reading it back
 * from its stored location, hashing it with SHA-256, and comparing the result
 * with a reference hash supplied by the caller.
 */
@Service
public class EvidenceVerificationService {

    private static final Logger logger = LoggerFactory.getLogger(EvidenceVerificationService.class);

    /** Stamped on every verification result. */
    public static final String VALIDATOR_VERSION = "phase1-integrity-validator/1.0";

    /** Verification method labels. */
    public static final String METHOD_IMPORT_SOURCE_COMPARE = "IMPORT_SOURCE_COMPARE";
    public static final String METHOD_ADB_REMOTE_SHA256_COMPARE = "ADB_REMOTE_SHA256_COMPARE";
    public static final String METHOD_STORED_REHASH_ONLY = "STORED_REHASH_ONLY";

    private final HashService hashService;

    public EvidenceVerificationService(HashService hashService) {
        this.hashService = hashService;
    }

    public record VerificationOutcome(
            String algorithm,
            String sourceHash,
            String storedHash,
            boolean verified,
            OffsetDateTime verifiedAtUtc,
            String method,
            String validatorVersion) {}

    /**
     * Re-reads the stored artefact and compares its hash with the caller's
     * reference hash. A null or blank reference hash never verifies.
     *
     * @param storedArtefact the file or directory just written to storage
     * @param directory      true for a directory, else a file
     * @param sourceHash     the reference hash to compare against
     * @param method         the verification method this result represents
     */
    public VerificationOutcome verifyAgainstSource(Path storedArtefact, boolean directory,
                                                   String sourceHash, String method)
            throws IOException, NoSuchAlgorithmException {
        // Checked first so a missing path or null surfaces as IOException before any hashing
        // starts.
        if (storedArtefact == null || !Files.exists(storedArtefact)) {
            throw new IOException("Stored artefact is missing: " + storedArtefact);
        }
        String storedHash = directory
                ? hashService.calculateDirectorySha256(storedArtefact)
                : hashService.calculateSha256(storedArtefact);
        // Case is ignored and the reference is trimmed before comparing, but the outcome keeps
        // sourceHash exactly as given.
        boolean verified = sourceHash != null && !sourceHash.isBlank()
                && storedHash.equalsIgnoreCase(sourceHash.trim());
        // The algorithm label is fixed here. The method is stored as passed and is not checked
        // against the METHOD_ constants.
        VerificationOutcome outcome = new VerificationOutcome("SHA-256", sourceHash,
                storedHash, verified, OffsetDateTime.now(ZoneOffset.UTC), method, VALIDATOR_VERSION);
        // Logs the result, method and path; the hashes travel only in the returned outcome.
        logger.info("Post-write verification {}: method={} stored={}",
                verified ? "PASSED" : "FAILED", method, storedArtefact);
        return outcome;
    }
}
