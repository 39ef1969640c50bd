/*
 * Registers evidence items under an existing case, maps them to DTOs, and moves an item's
 * integrity status through checked transitions. Creation checks the case and source, takes a
 * supplied evidence number or allocates one, rejects a number that is already stored, saves the
 * item as PENDING, then logs a custody event and an audit record against the saved id. Integrity
 * changes pass the state machine check before they are saved and audited. The class-level
 * @Transactional gives each public method one transaction covering its saves and follow-up calls.
 */
package com.aldatix.service;

import com.aldatix.domain.Case;
import com.aldatix.domain.Evidence;
import com.aldatix.dto.EvidenceDto;
import com.aldatix.repository.CaseRepository;
import com.aldatix.repository.EvidenceRepository;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class EvidenceService {

    /** Upper bound on allocation-collision probing. */
    private static final int MAX_NUMBER_PROBES = 1000;

    private final EvidenceRepository evidenceRepository;
    private final CaseRepository caseRepository;
    private final ChainOfCustodyService chainOfCustodyService;
    private final AuditService auditService;

    public EvidenceService(EvidenceRepository evidenceRepository,
                           CaseRepository caseRepository,
                           ChainOfCustodyService chainOfCustodyService,
                           AuditService auditService) {
        this.evidenceRepository = evidenceRepository;
        this.caseRepository = caseRepository;
        this.chainOfCustodyService = chainOfCustodyService;
        this.auditService = auditService;
    }

    /**
     * Newest first, ordered by evidence id descending.
     */
    public List<EvidenceDto> findAll() {
        return evidenceRepository.findAllByOrderByEvidenceIdDesc().stream().map(this::toDto).toList();
    }

    /**
     * An unknown or null case id simply yields no matches; the case is not checked for existence
     * here.
     */
    public List<EvidenceDto> findByCase(Long caseId) {
        return evidenceRepository.findByCaseEntity_CaseIdOrderByEvidenceIdDesc(caseId)
                .stream().map(this::toDto).toList();
    }

    /**
     * Throws rather than returning null, so findById and other callers never see a missing entity.
     */
    public Evidence getEntity(Long id) {
        return evidenceRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + id));
    }

    public EvidenceDto findById(Long id) {
        return toDto(getEntity(id));
    }

    public EvidenceDto create(EvidenceDto dto) {
        if (dto.getCaseId() == null) {
            throw new IllegalArgumentException("caseId is required");
        }
        Case caseEntity = caseRepository.findById(dto.getCaseId())
                .orElseThrow(() -> new IllegalArgumentException("Case not found: " + dto.getCaseId()));

        // The source is trimmed before the length check, so " abc " counts as 3; an all-blank
        // source becomes an empty string, not null.
        String source = dto.getSource() == null ? null : dto.getSource().trim();
        if (source != null && source.length() > 255) {
            throw new IllegalArgumentException("Source description must be 255 characters or fewer");
        }

        // A null or blank number triggers allocation; a supplied number is trimmed and kept as
        // given.
        String evidenceNumber = (dto.getEvidenceNumber() == null || dto.getEvidenceNumber().isBlank())
                ? nextEvidenceNumber(caseEntity.getCaseId())
                : dto.getEvidenceNumber().trim();
        // Uniqueness is checked across all evidence, not per case, and covers both supplied and
        // allocated numbers.
        if (evidenceRepository.findByEvidenceNumber(evidenceNumber).isPresent()) {
            throw new IllegalArgumentException("Evidence number '" + evidenceNumber + "' already exists");
        }

        // Acquisition fields start empty and integrity starts at PENDING; a missing type defaults
        // to "UNKNOWN".
        Evidence evidence = Evidence.builder()
                .evidenceNumber(evidenceNumber)
                .caseEntity(caseEntity)
                .evidenceType(dto.getEvidenceType() == null ? "UNKNOWN" : dto.getEvidenceType())
                .description(dto.getDescription() == null ? null : dto.getDescription().trim())
                .source(source)
                .acquisitionMethod(null)
                .originalFilename(null)
                .originalPath(null)
                .fileSize(null)
                .sha256(null)
                .integrityStatus("PENDING")
                .acquiredAt(null)
                .acquiredBy(null)
                .verifiedAt(null)
                .build();
        // Saved first because the custody event and the audit record both refer to the persisted
        // entity and its generated id.
        Evidence saved = evidenceRepository.save(evidence);

        chainOfCustodyService.logEvent(saved, caseEntity, "EVIDENCE_CREATED",
                source, null, null, "SUCCESS",
                "Evidence item registered: " + evidenceNumber + " (integrity PENDING until acquisition and verification)");
        auditService.record("EVIDENCE_CREATED", "Evidence", saved.getEvidenceId(),
                Map.of("evidenceNumber", evidenceNumber, "caseId", String.valueOf(caseEntity.getCaseId()),
                        "integrityStatus", "PENDING"));
        return toDto(saved);
    }

    /**
     * Allocate the next free {@code EVD-NNNN} number by sequential probing from
     * {@code count + 1}; numbers already present in the repository are skipped.
     */
    public String nextEvidenceNumber(Long caseId) {
        // Probing starts just past the current row count. For example, with 12 items it tries
        // EVD-0013, then EVD-0014 if that is taken, and so on for up to 1000 candidates.
        long candidate = evidenceRepository.count() + 1;
        for (int attempt = 0; attempt < MAX_NUMBER_PROBES; attempt++, candidate++) {
            // %04d pads to at least four digits, so 7 gives EVD-0007 while 12345 gives EVD-12345.
            String number = String.format(Locale.ROOT, "EVD-%04d", candidate);
            if (evidenceRepository.findByEvidenceNumber(number).isEmpty()) {
                return number;
            }
        }
        // Reached only when all 1000 consecutive candidates are already in use.
        throw new IllegalStateException("Unable to allocate a free evidence number; the register is full");
    }

    public EvidenceDto toDto(Evidence evidence) {
        // Case id and case number are null when the item has no case.
        return EvidenceDto.builder()
                .evidenceId(evidence.getEvidenceId())
                .evidenceNumber(evidence.getEvidenceNumber())
                .caseId(evidence.getCaseEntity() != null ? evidence.getCaseEntity().getCaseId() : null)
                .caseNumber(evidence.getCaseEntity() != null ? evidence.getCaseEntity().getCaseNumber() : null)
                .evidenceType(evidence.getEvidenceType())
                .description(evidence.getDescription())
                .source(evidence.getSource())
                .acquisitionMethod(evidence.getAcquisitionMethod())
                .originalFilename(evidence.getOriginalFilename())
                .originalPath(evidence.getOriginalPath())
                .fileSize(evidence.getFileSize())
                .sha256(evidence.getSha256())
                .integrityStatus(evidence.getIntegrityStatus())
                .createdAt(evidence.getCreatedAt())
                .acquiredAt(evidence.getAcquiredAt())
                .acquiredBy(evidence.getAcquiredBy())
                .build();
    }

    /**
     * Apply an evidence-integrity transition, checked by the state machine and
     * audited.
     */
    public void transitionIntegrity(Evidence evidence, String toStatus, String reason) {
        // The prior status is captured before mutation so the audit can record it.
        String from = evidence.getIntegrityStatus();
        // Runs before the setter, so if the check throws, the entity is left unchanged and nothing
        // is saved.
        EvidenceStateMachine.assertEvidenceTransition(from, toStatus);
        evidence.setIntegrityStatus(toStatus);
        evidenceRepository.save(evidence);
        // Map.of rejects null values, so a null reason is stored as an empty string, and a null
        // prior status is written as "null" by String.valueOf.
        auditService.record("EVIDENCE_STATE_TRANSITION", "Evidence", evidence.getEvidenceId(),
                Map.of("from", String.valueOf(from), "to", toStatus, "reason", reason == null ? "" : reason));
    }
}
