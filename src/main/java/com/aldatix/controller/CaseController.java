/*
 * Exposes listing, lookup, creation and update of cases under /api/cases, with each call delegated
 * to CaseService. Creation is the only path with extra handling: it logs the request, logs the
 * outcome, and returns 201 Created with the stored case. The other handlers return the service's
 * result with Spring's default 200 status.
 */
package com.aldatix.controller;

import com.aldatix.dto.CaseDto;
import com.aldatix.service.CaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cases")
public class CaseController {

  private static final Logger logger = LoggerFactory.getLogger(CaseController.class);

  private final CaseService caseService;

  public CaseController(CaseService caseService) {
    this.caseService = caseService;
  }

  @GetMapping
  public List<CaseDto> getAllCases() {
    return caseService.findAll();
  }

  @GetMapping("/{id}")
  public CaseDto getCaseById(@PathVariable Long id) {
    // What happens for an unknown id depends entirely on CaseService.findById; this handler adds
    // no check of its own.
    return caseService.findById(id);
  }

  @PostMapping
  public ResponseEntity<CaseDto> createCase(@RequestBody CaseDto dto) {
    logger.info("[cases] POST /api/cases received caseNumber={} status={}",
        dto.getCaseNumber(), dto.getStatus());
    // The catch only logs the failure with the case number and rethrows the same exception, so
    // error handling further up sees exactly what the service threw. Checked exceptions are not
    // caught here.
    try {
      CaseDto created = caseService.create(dto);
      logger.info("[cases] database insert ok caseId={} caseNumber={}",
          created.getCaseId(), created.getCaseNumber());
      // Returns the DTO produced by the service, which carries the generated caseId, rather than
      // the request body.
      return ResponseEntity.status(HttpStatus.CREATED).body(created);
    } catch (RuntimeException ex) {
      logger.error("[cases] database insert failed for caseNumber={}: {}",
          dto.getCaseNumber(), ex.getMessage());
      throw ex;
    }
  }

  @PutMapping("/{id}")
  public CaseDto updateCase(@PathVariable Long id, @RequestBody CaseDto dto) {
    // Returns the updated case with the default 200 status. The path id and the body are both
    // passed to the service, which decides how the two are reconciled.
    return caseService.update(id, dto);
  }
}
