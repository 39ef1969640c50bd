/*
 * Builds dashboard figures by reading every case and acquisition session from the repositories and
 * counting them in memory. It also adds repository totals and the evidence storage location and
 * free space. The summary returns an ordered map of these counts. recent-acquisitions returns the
 * eight sessions with the highest acquisition IDs as small maps of display fields.
 */
package com.aldatix.controller;

import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.CaseStatus;
import com.aldatix.repository.AcquisitionSessionRepository;
import com.aldatix.repository.CaseRepository;
import com.aldatix.repository.ChainOfCustodyEventRepository;
import com.aldatix.repository.EvidenceRepository;
import com.aldatix.service.EvidenceStorageService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/dashboard")
public class DashboardController {

  private final CaseRepository caseRepository;
  private final EvidenceRepository evidenceRepository;
  private final AcquisitionSessionRepository sessionRepository;
  private final ChainOfCustodyEventRepository chainOfCustodyRepository;
  private final EvidenceStorageService storageService;

  public DashboardController(
      CaseRepository caseRepository,
      EvidenceRepository evidenceRepository,
      AcquisitionSessionRepository sessionRepository,
      ChainOfCustodyEventRepository chainOfCustodyRepository,
      EvidenceStorageService storageService) {
    this.caseRepository = caseRepository;
    this.evidenceRepository = evidenceRepository;
    this.sessionRepository = sessionRepository;
    this.chainOfCustodyRepository = chainOfCustodyRepository;
    this.storageService = storageService;
  }

  @GetMapping("/summary")
  public Map<String, Object> summary() {
    // Counts cases whose status is OPEN or IN_PROGRESS, after loading every case into memory.
    long openCases = caseRepository.findAll().stream()
        .filter(c -> c.getStatus() == CaseStatus.OPEN || c.getStatus() == CaseStatus.IN_PROGRESS)
        .count();
    // Each of the three session counts calls findAll again and filters the full list in memory.
    // Running counts six statuses, so a session whose status appears in none of these filters is
    // counted in none of the three.
    long completed = sessionRepository.findAll().stream()
        .filter(s -> s.getStatus() == AcquisitionStatus.COMPLETED)
        .count();
    long failed = sessionRepository.findAll().stream()
        .filter(s -> s.getStatus() == AcquisitionStatus.FAILED)
        .count();
    long running = sessionRepository.findAll().stream()
        .filter(s -> s.getStatus() == AcquisitionStatus.ACQUIRING
            || s.getStatus() == AcquisitionStatus.HASHING
            || s.getStatus() == AcquisitionStatus.PREPARING
            || s.getStatus() == AcquisitionStatus.CAPABILITY_CHECK
            || s.getStatus() == AcquisitionStatus.FINALIZING
            || s.getStatus() == AcquisitionStatus.VERIFYING)
        .count();
    // A LinkedHashMap keeps the insertion order, so the JSON fields come out in the order they are
    // put here.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("openCases", openCases);
    body.put("totalCases", caseRepository.count());
    body.put("totalEvidence", evidenceRepository.count());
    body.put("acquisitionsCompleted", completed);
    body.put("acquisitionsFailed", failed);
    body.put("acquisitionsInProgress", running);
    // auditEvents counts chain-of-custody events, not the records served by AuditService.
    body.put("auditEvents", chainOfCustodyRepository.count());
    body.put("evidenceRepositoryPath", storageService.getBasePath().toString());
    body.put("evidenceRepositoryFreeBytes", storageService.getUsableSpaceBytes());
    return body;
  }

  @GetMapping("/recent-acquisitions")
  public Map<String, Object> recentAcquisitions() {
    return Map.of("sessions", sessionRepository.findAll().stream()
        .sorted((a, b) -> Long.compare(
            b.getAcquisitionId() == null ? 0 : b.getAcquisitionId(),
            a.getAcquisitionId() == null ? 0 : a.getAcquisitionId()))
        .limit(8)
        .map(s -> Map.of(
            "acquisitionId", s.getAcquisitionId(),
            "status", s.getStatus().name(),
            "method", s.getAcquisitionMethod() == null ? "" : s.getAcquisitionMethod(),
            "source", s.getSource() == null ? "" : s.getSource(),
            "examiner", s.getExaminer() == null ? "" : s.getExaminer(),
            "progress", s.getProgress() == null ? 0 : s.getProgress()
        ))
        .toList());
  }
}
