/*
 * Serves REST endpoints for evidence records: listing, fetching, creating, previewing the next
 * evidence number, and an integrity check. The integrity endpoint loads the entity, locates the
 * stored artefact, re-hashes it and compares the result with the recorded SHA-256. It then adds a
 * chain-of-custody verification for the same evidence and case scope. All persistence, numbering,
 * hashing and custody logic is delegated to the injected services, so the controller only chooses
 * the branch and shapes the response.
 */
package com.aldatix.controller;

import com.aldatix.domain.Evidence;
import com.aldatix.dto.EvidenceDto;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.EvidenceService;
import com.aldatix.service.HashService;
import com.aldatix.service.StoredArtefactResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@RestController
@RequestMapping("/api/evidence")
public class EvidenceController {

    private static final Logger logger = LoggerFactory.getLogger(EvidenceController.class);

    private final EvidenceService evidenceService;
    private final HashService hashService;
    /**
     * Only the integrity endpoint uses this service, to add the custody-chain result to its
     * response.
     */
    private final ChainOfCustodyService chainOfCustodyService;

    public EvidenceController(EvidenceService evidenceService, HashService hashService,
                              ChainOfCustodyService chainOfCustodyService) {
        this.evidenceService = evidenceService;
        this.hashService = hashService;
        this.chainOfCustodyService = chainOfCustodyService;
    }

    @GetMapping
    public List<EvidenceDto> getAllEvidence(@RequestParam(required = false) Long caseId) {
        // A missing caseId parameter arrives as null and returns every evidence record; any value
        // narrows the list to that case.
        return caseId == null ? evidenceService.findAll() : evidenceService.findByCase(caseId);
    }

    @GetMapping("/{id}")
    public EvidenceDto getEvidenceById(@PathVariable Long id) {
        return evidenceService.findById(id);
    }

    @PostMapping
    public ResponseEntity<EvidenceDto> createEvidence(@RequestBody EvidenceDto evidenceDto) {
        logger.info("[evidence] POST /api/evidence received caseId={} evidenceType={}", evidenceDto.getCaseId(), evidenceDto.getEvidenceType());
        // Only RuntimeExceptions are caught, and each is logged and rethrown unchanged, so
        // whatever error handling the framework applies still produces the response status.
        try {
            EvidenceDto created = evidenceService.create(evidenceDto);
            logger.info("[evidence] database insert ok evidenceId={} evidenceNumber={} caseId={}", created.getEvidenceId(), created.getEvidenceNumber(), created.getCaseId());
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (RuntimeException ex) {
            logger.error("[evidence] database insert failed for caseId={}: {}", evidenceDto.getCaseId(), ex.getMessage());
            throw ex;
        }
    }

    @GetMapping("/next-number/{caseId}")
    public Map<String, String> nextNumber(@PathVariable Long caseId) {
        // Map.of does not accept null values, so a null result from nextEvidenceNumber would raise
        // a NullPointerException instead of returning an empty field.
        return Map.of("evidenceNumber", evidenceService.nextEvidenceNumber(caseId));
    }

    /**
     * Hash verification: recomputes the stored original artefact and compares
     * it to the recorded SHA-256. A mismatch is reported as an
     * integrity failure.
     */
    @GetMapping("/{id}/integrity")
    @Transactional(readOnly = true)
    public Map<String, Object> integrity(@PathVariable Long id) throws Exception {
        Evidence evidence = evidenceService.getEntity(id);
        String recordedHash = evidence.getSha256();
        String actualHash = null;
        // The Boolean stays null unless a stored copy was actually hashed, which lets the response
        // tell "not checked" apart from "checked and failed".
        Boolean stable = null;
        String detail;

        // A missing path or a null or blank recorded hash means there is nothing to compare
        // against, so no file access is attempted.
        if (evidence.getOriginalPath() == null || recordedHash == null || recordedHash.isBlank()) {
            detail = "No acquired artefact recorded yet; integrity PENDING.";
        } else {
            Path stored = resolveStoredArtefact(evidence);
            if (stored != null && Files.exists(stored)) {
                // Directories are hashed with the directory routine and single files with the file
                // routine, so both kinds of acquisition can be re-verified.
                actualHash = Files.isDirectory(stored)
                        ? hashService.calculateDirectorySha256(stored)
                        : hashService.calculateSha256(stored);
                // The comparison ignores case, so a hex digest recorded in upper case still
                // matches the same digest in lower case.
                stable = actualHash.equalsIgnoreCase(recordedHash);
                detail = Boolean.TRUE.equals(stable)
                        ? "Stored copy matches the recorded SHA-256."
                        : "INTEGRITY FAILURE: stored copy does not match the recorded SHA-256.";
            } else {
                detail = "Recorded artefact is missing from the evidence repository.";
            }
        }

        // LinkedHashMap is used instead of Map.of because several values here can be null, and
        // because it keeps the keys in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("evidenceId", evidence.getEvidenceId());
        body.put("evidenceNumber", evidence.getEvidenceNumber());
        body.put("algorithm", "SHA-256");
        body.put("recordedHash", recordedHash);
        body.put("actualHash", actualHash);
        body.put("stable", stable);
        body.put("integrityStatus", evidence.getIntegrityStatus());
        // Timestamps are converted to strings only when present; a null timestamp stays null in
        // the response.
        body.put("acquiredAt", evidence.getAcquiredAt() == null ? null : evidence.getAcquiredAt().toString());
        body.put("verifiedAt", evidence.getVerifiedAt() == null ? null : evidence.getVerifiedAt().toString());
        body.put("detail", detail);
        // Chain-of-custody verification for this evidence's scope.
        body.put("custodyChain", chainOfCustodyService.verifyChain(
                ChainOfCustodyService.scopeFor(evidence, evidence.getCaseEntity())));
        return body;
    }

    /**
     * Delegates path resolution to the static resolver; a null result is handled by the caller as
     * a missing artefact.
     */
    private Path resolveStoredArtefact(Evidence evidence) {
        return StoredArtefactResolver.resolve(evidence);
    }
}
