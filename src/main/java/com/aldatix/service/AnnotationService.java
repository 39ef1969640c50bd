/*
 * Validates and stores examiner annotations on artifact records, reads them back per record or per
 * registration, and deletes them. Create and delete each write a chain-of-custody event. That
 * event is tied to the evidence and case reached through the record's registration. The
 * class-level transaction puts the annotation write and its custody event in the same transaction,
 * and the list methods override it as read-only.
 */
package com.aldatix.service;

import com.aldatix.domain.Annotation;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.domain.Evidence;
import com.aldatix.dto.AnnotationCreateRequest;
import com.aldatix.dto.AnnotationDto;
import com.aldatix.repository.AnnotationRepository;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Examiner annotations (BOOKMARK / NOTE / TAG) on parsed artifact records. They are stored
 * alongside the records and never change the records themselves. Creating and deleting an
 * annotation is logged through ChainOfCustodyService.
 */
@Service
@Transactional
public class AnnotationService {

    /**
     * Holds the accepted type values. They are compared after trimming and upper-casing, so " note
     * " is accepted and stored as NOTE.
     */
    private static final Set<String> TYPES = Set.of("BOOKMARK", "NOTE", "TAG");

    private final AnnotationRepository repository;
    private final ArtifactRecordRepository recordRepository;
    private final InvestigationEvidenceRepository registrationRepository;
    private final ChainOfCustodyService chainOfCustodyService;
    private final ExaminerIdentityProvider identityProvider;

    public AnnotationService(AnnotationRepository repository,
                             ArtifactRecordRepository recordRepository,
                             InvestigationEvidenceRepository registrationRepository,
                             ChainOfCustodyService chainOfCustodyService,
                             ExaminerIdentityProvider identityProvider) {
        this.repository = repository;
        this.recordRepository = recordRepository;
        this.registrationRepository = registrationRepository;
        this.chainOfCustodyService = chainOfCustodyService;
        this.identityProvider = identityProvider;
    }

    /**
     * All argument checks run before the record lookup, and each failure is an
     * IllegalArgumentException. A BOOKMARK may have no body, but NOTE and TAG need a non-blank
     * body.
     */
    public AnnotationDto create(Long recordId, AnnotationCreateRequest request) {
        if (recordId == null) {
            throw new IllegalArgumentException("recordId is required");
        }
        if (request == null || request.getType() == null || !TYPES.contains(request.getType().trim().toUpperCase())) {
            throw new IllegalArgumentException("type is required: one of BOOKMARK, NOTE, TAG");
        }
        String type = request.getType().trim().toUpperCase();
        // Trimming happens before both the emptiness and length checks, so surrounding whitespace
        // neither satisfies the body requirement nor counts toward the 4000-character limit.
        String body = request.getBody() == null ? null : request.getBody().trim();
        if (!"BOOKMARK".equals(type) && (body == null || body.isEmpty())) {
            throw new IllegalArgumentException("body is required for NOTE and TAG");
        }
        if (body != null && body.length() > 4000) {
            throw new IllegalArgumentException("body must be 4000 characters or fewer");
        }

        ArtifactRecord record = recordRepository.findById(recordId)
            .orElseThrow(() -> new IllegalArgumentException("Artifact record not found: " + recordId));

        // The author is taken from the current examiner identity, not from the request, and the
        // timestamp is taken in UTC.
        Annotation saved = repository.save(Annotation.builder()
            .artifactRecord(record)
            .type(type)
            .body(body)
            .author(identityProvider.currentIdentity().actorLabel())
            .createdAt(OffsetDateTime.now(ZoneOffset.UTC))
            .build());

        // The event is logged after the save, with target "record:<id>" and the type in upper
        // case. The description uses the lower-case type, e.g. "Examiner note on <category>
        // record."
        Evidence evidence = record.getRegistration().getEvidenceEntity();
        chainOfCustodyService.logEvent(evidence, evidence.getCaseEntity(), "ANNOTATION_CREATED",
            "record:" + record.getRecordId(), null, null, type,
            "Examiner " + type.toLowerCase() + " on " + record.getCategory() + " record.");
        return toDto(saved);
    }

    @Transactional(readOnly = true)
    public List<AnnotationDto> listByRecord(Long recordId) {
        if (recordId == null) {
            throw new IllegalArgumentException("recordId is required");
        }
        // The existence check separates an unknown record, which throws, from a known record with
        // no annotations, which returns an empty list.
        if (!recordRepository.existsById(recordId)) {
            throw new IllegalArgumentException("Artifact record not found: " + recordId);
        }
        return repository.findByArtifactRecord_RecordIdOrderByAnnotationIdAsc(recordId)
            .stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<AnnotationDto> listByRegistration(Long registrationId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        // As with records, an unknown registration throws, while a registration without
        // annotations yields an empty list.
        if (!registrationRepository.existsById(registrationId)) {
            throw new IllegalArgumentException("Registration not found: " + registrationId);
        }
        return repository.findByRegistrationId(registrationId).stream().map(this::toDto).toList();
    }

    /**
     * The record and evidence are read from the annotation before it is deleted. This lets the
     * custody event logged afterwards still name the record id and the annotation's type. An
     * unknown id throws IllegalArgumentException.
     */
    public void delete(Long annotationId) {
        Annotation annotation = repository.findById(annotationId)
            .orElseThrow(() -> new IllegalArgumentException("Annotation not found: " + annotationId));
        ArtifactRecord record = annotation.getArtifactRecord();
        Evidence evidence = record.getRegistration().getEvidenceEntity();
        repository.delete(annotation);
        chainOfCustodyService.logEvent(evidence, evidence.getCaseEntity(), "ANNOTATION_DELETED",
            "record:" + record.getRecordId(), null, null, annotation.getType(),
            "Examiner annotation removed; the underlying record is unchanged.");
    }

    /**
     * The registration id is reached through the record's registration. createdAt is rendered with
     * OffsetDateTime.toString in ISO-8601 form, and a null timestamp stays null.
     */
    private AnnotationDto toDto(Annotation row) {
        return AnnotationDto.builder()
            .annotationId(row.getAnnotationId())
            .recordId(row.getArtifactRecord().getRecordId())
            .registrationId(row.getArtifactRecord().getRegistration().getRegistrationId())
            .type(row.getType())
            .body(row.getBody())
            .author(row.getAuthor())
            .createdAt(row.getCreatedAt() == null ? null : row.getCreatedAt().toString())
            .build();
    }
}
