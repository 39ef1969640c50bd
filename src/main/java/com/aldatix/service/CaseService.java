package com.aldatix.service;

import com.aldatix.domain.Case;
import com.aldatix.domain.CaseStatus;
import com.aldatix.dto.CaseDto;
import com.aldatix.repository.CaseRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Case lifecycle management. A case is the top-level container for evidence
 * and custody records (see {@code domain.Case}).
 */
@Service
@Transactional
public class CaseService {
    private final CaseRepository caseRepository;

    public CaseService(CaseRepository caseRepository) {
        this.caseRepository = caseRepository;
    }

    /** All cases, newest first. */
    public List<CaseDto> findAll() {
        // "Newest first" means highest caseId first; the order comes from the repository query,
        // not from createdAt.
        return caseRepository.findAllByOrderByCaseIdDesc().stream().map(this::toDto).toList();
    }

    /** Loads the raw entity; used for cross-service lookups. */
    public Case getEntity(Long id) {
        // A missing case raises the same exception type as invalid input, so callers cannot tell
        // not-found from bad input by type alone.
        return caseRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Case not found: " + id));
    }

    /** Single case by id. */
    public CaseDto findById(Long id) {
        return toDto(getEntity(id));
    }

    /** Creates a case; the {@code caseNumber} must be unique. */
    public CaseDto create(CaseDto dto) {
        if (dto.getCaseNumber() == null || dto.getCaseNumber().isBlank()) {
            throw new IllegalArgumentException("caseNumber is required");
        }
        // The case number is compared exactly as given, with no trimming or case folding, so "A-1"
        // and "a-1" are distinct cases.
        if (caseRepository.findByCaseNumber(dto.getCaseNumber()).isPresent()) {
            throw new IllegalArgumentException("A case with caseNumber '" + dto.getCaseNumber() + "' already exists");
        }
        Case saved = caseRepository.save(Case.builder()
                .caseNumber(dto.getCaseNumber())
                .title(dto.getTitle() == null ? "Untitled case" : dto.getTitle())
                .description(dto.getDescription())
                .examiner(dto.getExaminer())
                .organization(dto.getOrganization())
                .status(parseStatus(dto.getStatus()))
                .build());
        return toDto(saved);
    }

    /** Updates only non-null fields; the case number is never changed. */
    public CaseDto update(Long id, CaseDto dto) {
        // Null fields mean "leave unchanged", so update cannot clear a field to null, but an empty
        // string does overwrite.
        Case existing = getEntity(id);
        if (dto.getTitle() != null) {
            existing.setTitle(dto.getTitle());
        }
        if (dto.getDescription() != null) {
            existing.setDescription(dto.getDescription());
        }
        if (dto.getExaminer() != null) {
            existing.setExaminer(dto.getExaminer());
        }
        if (dto.getOrganization() != null) {
            existing.setOrganization(dto.getOrganization());
        }
        if (dto.getStatus() != null) {
            // A non-null but blank status resolves to OPEN through parseStatus.
            existing.setStatus(parseStatus(dto.getStatus()));
        }
        return toDto(caseRepository.save(existing));
    }

    /** Parses a {@link CaseStatus} name, defaulting to OPEN for null or blank input. */
    private CaseStatus parseStatus(String status) {
        if (status == null || status.isBlank()) {
            return CaseStatus.OPEN;
        }
        try {
            // Matching ignores case: "open" becomes OPEN.
            return CaseStatus.valueOf(status.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid case status: " + status);
        }
    }

    /** Maps an entity to its wire DTO. */
    public CaseDto toDto(Case caseEntity) {
        return CaseDto.builder()
                .caseId(caseEntity.getCaseId())
                .caseNumber(caseEntity.getCaseNumber())
                .title(caseEntity.getTitle())
                .description(caseEntity.getDescription())
                .examiner(caseEntity.getExaminer())
                .organization(caseEntity.getOrganization())
                .status(caseEntity.getStatus().name())
                .createdAt(caseEntity.getCreatedAt())
                .updatedAt(caseEntity.getUpdatedAt())
                .build();
    }
}
