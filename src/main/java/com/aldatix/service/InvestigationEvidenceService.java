/*
 * Links acquired evidence records to investigations through registration rows that snapshot the
 * evidence's hash and integrity status at registration time. Registering loads the evidence and
 * refuses a second registration for the same evidence. It then saves the snapshot with the current
 * examiner's label and writes a chain-of-custody event. Reads map rows to DTOs through the
 * evidence and its case. Verification compares the stored snapshot with the evidence's current
 * values and reports both side by side. Public methods run in transactions, read-only for the
 * reading ones, and the evidence row is only read here.
 */
package com.aldatix.service;

import com.aldatix.domain.Evidence;
import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.dto.InvestigationEvidenceDto;
import com.aldatix.repository.InvestigationEvidenceRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class InvestigationEvidenceService {

    private final InvestigationEvidenceRepository repository;
    private final EvidenceService evidenceService;
    private final ChainOfCustodyService chainOfCustodyService;
    private final ExaminerIdentityProvider identityProvider;

    public InvestigationEvidenceService(InvestigationEvidenceRepository repository,
                                        EvidenceService evidenceService,
                                        ChainOfCustodyService chainOfCustodyService,
                                        ExaminerIdentityProvider identityProvider) {
        this.repository = repository;
        this.evidenceService = evidenceService;
        this.chainOfCustodyService = chainOfCustodyService;
        this.identityProvider = identityProvider;
    }

    /**
     * Registers an existing acquisition as an investigation source. Snapshots the
     * acquisition's manifest hash and status so later divergence is detectable;
     * the original acquisition record itself is never modified.
     */
    public InvestigationEvidenceDto register(Long evidenceId) {
        // A null id is rejected before any lookup.
        if (evidenceId == null) {
            throw new IllegalArgumentException("evidenceId is required");
        }
        // The evidence is resolved before the duplicate check, so the failure for an unknown id
        // comes from EvidenceService.getEntity.
        Evidence evidence = evidenceService.getEntity(evidenceId);
        // Allows at most one registration per evidence id: a second call throws
        // IllegalStateException instead of adding a row.
        if (repository.findByEvidenceEntity_EvidenceId(evidenceId).isPresent()) {
            throw new IllegalStateException(
                    "Evidence " + evidenceId + " is already registered for investigation");
        }
        // Copies the hash and integrity status as they are now; verify later compares against
        // these copies.
        InvestigationEvidence saved = repository.save(InvestigationEvidence.builder()
                .evidenceEntity(evidence)
                .manifestSha256(evidence.getSha256())
                .verificationStatus(evidence.getIntegrityStatus())
                .registeredBy(identityProvider.currentIdentity().actorLabel())
                .build());

        // Written in the same transaction after the save, so an unchecked failure here also rolls
        // back the new registration.
        chainOfCustodyService.logEvent(
                evidence, evidence.getCaseEntity(), "INVESTIGATION_EVIDENCE_REGISTERED",
                "evidence:" + evidence.getEvidenceNumber(),
                null, evidence.getSha256(), evidence.getIntegrityStatus(),
                "Registered acquisition output as an investigation source; original artefact untouched.");
        return toDto(saved);
    }

    @Transactional(readOnly = true)
    public List<InvestigationEvidenceDto> list(Long caseId) {
        // A null caseId lists every registration, newest id first; otherwise only that case's rows
        // are returned, in the repository's order.
        List<InvestigationEvidence> rows = caseId == null
                ? repository.findAllByOrderByRegistrationIdDesc()
                : repository.findByCaseId(caseId);
        return rows.stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public InvestigationEvidenceDto get(Long registrationId) {
        // A missing id is reported as IllegalArgumentException, the same type used for bad input.
        return toDto(repository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId)));
    }

    /**
     * Resolves the registration for an acquisition within the given case. When no
     * registration exists the service signals absence (never auto-registers) and an
     * acquisition asked for inside the wrong case is treated the same way.
     */
    @Transactional(readOnly = true)
    public InvestigationEvidenceDto getByEvidence(Long evidenceId, Long caseId) {
        if (evidenceId == null) {
            throw new IllegalArgumentException("evidenceId is required");
        }
        if (caseId == null) {
            throw new IllegalArgumentException("caseId is required");
        }
        InvestigationEvidence registration = repository.findByEvidenceEntity_EvidenceId(evidenceId).orElse(null);
        // Example: evidence 7 is registered and belongs to case 3. Asking for (7, 4) throws the
        // same message as asking for an unregistered evidence id.
        if (registration == null || !caseId.equals(registration.getEvidenceEntity().getCaseEntity().getCaseId())) {
            throw new IllegalArgumentException(
                    "No investigation registration for evidence " + evidenceId + " in case " + caseId);
        }
        return toDto(registration);
    }

    /**
     * Compares the registration snapshot with the live acquisition record.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> verify(Long registrationId) {
        InvestigationEvidence registration = repository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId));
        Evidence live = registration.getEvidenceEntity();
        // Hash and status must both match. Objects.equals treats two nulls as equal, so a snapshot
        // taken while the evidence had no hash still matches while it has none.
        boolean matches = Objects.equals(registration.getManifestSha256(), live.getSha256())
                && Objects.equals(registration.getVerificationStatus(), live.getIntegrityStatus());

        // LinkedHashMap keeps keys in insertion order, so the response lists them in the order
        // written here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("registrationId", registration.getRegistrationId());
        body.put("evidenceId", live.getEvidenceId());
        body.put("evidenceNumber", live.getEvidenceNumber());
        body.put("snapshotHash", registration.getManifestSha256());
        body.put("liveHash", live.getSha256());
        body.put("snapshotStatus", registration.getVerificationStatus());
        body.put("liveStatus", live.getIntegrityStatus());
        body.put("matches", matches);
        // Only reports the result; verify changes neither the registration nor the evidence.
        body.put("detail", matches
                ? "Registration snapshot matches the live acquisition record."
                : "MISMATCH: the live acquisition record changed since registration. "
                + "Re-registration is a deliberate examiner decision, never automatic.");
        return body;
    }

    private InvestigationEvidenceDto toDto(InvestigationEvidence row) {
        // caseId is read through the evidence's case, not stored on the registration row.
        // registeredAt becomes its toString form, or null when unset.
        Evidence evidence = row.getEvidenceEntity();
        return InvestigationEvidenceDto.builder()
                .registrationId(row.getRegistrationId())
                .evidenceId(evidence.getEvidenceId())
                .caseId(evidence.getCaseEntity().getCaseId())
                .evidenceNumber(evidence.getEvidenceNumber())
                .manifestSha256(row.getManifestSha256())
                .verificationStatus(row.getVerificationStatus())
                .registeredBy(row.getRegisteredBy())
                .registeredAt(row.getRegisteredAt() == null ? null : row.getRegisteredAt().toString())
                .build();
    }
}
