/*
 * Provides read-only access under /api/audit to audit events. It lists every event as a DTO and
 * reports the result of verifying the event hash chain. Both handlers delegate to AuditService,
 * and the verification result is flattened into a plain map.
 */
package com.aldatix.controller;

import com.aldatix.domain.AuditEvent;
import com.aldatix.dto.AuditEventDto;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainVerificationResult;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit")
public class AuditController {

  private final AuditService auditService;

  public AuditController(AuditService auditService) {
    this.auditService = auditService;
  }

  @GetMapping("/records")
  public List<AuditEventDto> records() {
    return auditService.all().stream().map(this::toDto).toList();
  }

  @GetMapping("/records/verify")
  public Map<String, Object> verify() {
    ChainVerificationResult result = auditService.verifyChain();
    // Map.of rejects nulls, so a missing firstInvalidEvent becomes an empty string. Map.of also
    // has no fixed key order, so the JSON field order may vary.
    return Map.of(
        "valid", result.valid(),
        "chainScope", result.chainScope(),
        "checkedEvents", result.checkedEvents(),
        "firstInvalidEvent", result.firstInvalidEvent() == null ? "" : result.firstInvalidEvent(),
        "message", result.message()
    );
  }

  /**
   * Copies every field, including chainScope, previousHash and eventHash, so a client can follow
   * how each event links to the one before it.
   */
  private AuditEventDto toDto(AuditEvent event) {
    return AuditEventDto.builder()
        .auditId(event.getAuditId())
        .eventUuid(event.getEventUuid())
        .occurredAt(event.getOccurredAt())
        .actorIdentityId(event.getActorIdentityId())
        .actorLabel(event.getActorLabel())
        .action(event.getAction())
        .entityType(event.getEntityType())
        .entityId(event.getEntityId())
        .metadata(event.getMetadata())
        .chainScope(event.getChainScope())
        .previousHash(event.getPreviousHash())
        .eventHash(event.getEventHash())
        .build();
  }
}
