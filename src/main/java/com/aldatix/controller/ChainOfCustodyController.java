/*
 * Serves chain-of-custody events under /api/audit, sharing that prefix with AuditController but
 * using separate paths. The list handlers return events newest first, sorted by eventId in
 * descending order, either globally, by case, or by evidence. The evidence routes first confirm
 * the evidence exists, while the case routes do not check the case. Verification picks a chain
 * scope string from the query parameters and passes it to ChainOfCustodyService.
 */
package com.aldatix.controller;

import com.aldatix.domain.ChainOfCustodyEvent;
import com.aldatix.dto.ChainOfCustodyDto;
import com.aldatix.repository.ChainOfCustodyEventRepository;
import com.aldatix.repository.EvidenceRepository;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.ChainVerificationResult;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit")
public class ChainOfCustodyController {

  private final ChainOfCustodyEventRepository repository;
  private final EvidenceRepository evidenceRepository;
  private final ChainOfCustodyService chainOfCustodyService;

  public ChainOfCustodyController(ChainOfCustodyEventRepository repository,
                                  EvidenceRepository evidenceRepository,
                                  ChainOfCustodyService chainOfCustodyService) {
    this.repository = repository;
    this.evidenceRepository = evidenceRepository;
    this.chainOfCustodyService = chainOfCustodyService;
  }

  @GetMapping("/chain-of-custody")
  public List<ChainOfCustodyDto> getAllEvents() {
    return repository.findAllByOrderByEventIdDesc().stream()
        .map(this::toDto)
        .toList();
  }

  @GetMapping("/chain-of-custody/case/{caseId}")
  public List<ChainOfCustodyDto> getEventsByCase(@PathVariable Long caseId) {
    return repository.findByCaseEntity_CaseIdOrderByEventIdDesc(caseId).stream()
        .map(this::toDto)
        .toList();
  }

  @GetMapping("/chain-of-custody/evidence/{evidenceId}")
  public List<ChainOfCustodyDto> getEventsByEvidence(@PathVariable Long evidenceId) {
    // The existence check makes an unknown evidence id raise IllegalArgumentException instead of
    // returning an empty list. Known evidence that has no events still returns an empty list.
    evidenceRepository.findById(evidenceId)
        .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + evidenceId));
    return repository.findByEvidenceEntity_EvidenceIdOrderByEventIdDesc(evidenceId).stream()
        .map(this::toDto)
        .toList();
  }

  @GetMapping("/chain-of-custody/verify")
  public Map<String, Object> verifyChain(
      @RequestParam(required = false) Long evidenceId,
      @RequestParam(required = false) Long caseId) {
    String scope;
    // evidenceId takes priority over caseId. For example, evidenceId=7 together with caseId=3
    // gives the scope "EVIDENCE:7". With neither parameter set the scope is "GLOBAL". A caseId is
    // not checked against any repository before it is put into the scope.
    if (evidenceId != null) {
      evidenceRepository.findById(evidenceId)
          .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + evidenceId));
      scope = "EVIDENCE:" + evidenceId;
    } else if (caseId != null) {
      scope = "CASE:" + caseId;
    } else {
      scope = "GLOBAL";
    }
    ChainVerificationResult result = chainOfCustodyService.verifyChain(scope);
    // Map.of rejects null values, so a null firstInvalidEvent becomes an empty string.
    return Map.of(
        "valid", result.valid(),
        "chainScope", result.chainScope(),
        "checkedEvents", result.checkedEvents(),
        "firstInvalidEvent", result.firstInvalidEvent() == null ? "" : result.firstInvalidEvent(),
        "message", result.message()
    );
  }

  /**
   * The evidence and case links may be null, for example when an event belongs to a case but not
   * to a piece of evidence. Each ternary then leaves the related DTO fields null instead of
   * throwing.
   */
  private ChainOfCustodyDto toDto(ChainOfCustodyEvent event) {
    return ChainOfCustodyDto.builder()
        .eventId(event.getEventId())
        .eventUuid(event.getEventUuid())
        .chainScope(event.getChainScope())
        .previousHash(event.getPreviousHash())
        .eventHash(event.getEventHash())
        .evidenceId(event.getEvidenceEntity() != null ? event.getEvidenceEntity().getEvidenceId() : null)
        .evidenceNumber(event.getEvidenceEntity() != null ? event.getEvidenceEntity().getEvidenceNumber() : null)
        .caseId(event.getCaseEntity() != null ? event.getCaseEntity().getCaseId() : null)
        .caseNumber(event.getCaseEntity() != null ? event.getCaseEntity().getCaseNumber() : null)
        .caseExaminer(event.getCaseEntity() != null ? event.getCaseEntity().getExaminer() : null)
        .timestamp(event.getTimestamp())
        .examiner(event.getExaminer())
        .action(event.getAction())
        .source(event.getSource())
        .destination(event.getDestination())
        .hash(event.getHash())
        .result(event.getResult())
        .description(event.getDescription())
        .build();
  }
}
