/*
 * Exposes the endpoints under /api/recovery that describe the single offered recovery method and
 * the recovery categories, assess what one evidence supports, and run an analysis. The method and
 * category lists are built in memory from fixed values and RecoveryCategory.ALL, while capability
 * and analysis go to their injected services. The controller keeps no state between requests.
 */
package com.aldatix.controller;

import com.aldatix.service.recovery.RecoveryAnalysisService;
import com.aldatix.service.recovery.RecoveryCapabilityService;
import com.aldatix.service.recovery.RecoveryCategory;
import com.aldatix.service.recovery.RecoveryDtos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Recovery endpoints.
 */
@RestController
@RequestMapping("/api/recovery")
public class RecoveryController {

    private final RecoveryAnalysisService analysisService;
    private final RecoveryCapabilityService capabilityService;

    public RecoveryController(RecoveryAnalysisService analysisService,
                               RecoveryCapabilityService capabilityService) {
        this.analysisService = analysisService;
        this.capabilityService = capabilityService;
    }

    /** The recovery methods currently offered. */
    @GetMapping("/methods")
    public ResponseEntity<List<Map<String, String>>> methods() {
        // The method list is a fixed one-element list, so the response is identical on every call.
        return ResponseEntity.ok(List.of(Map.of(
                "code", "RECOVER_DELETED_DATA_ONLY",
                "label", "Recover Deleted Data Only",
                "description",
                "Scan acquired or imported sources for deleted database remnants and surviving secondary copies. Read-only; honest gaps; no block carving, no bypass, no encryption defeat.")));
    }

    /** The recovery category set. */
    @GetMapping("/categories")
    public ResponseEntity<List<Map<String, String>>> categories() {
        List<Map<String, String>> out = new ArrayList<>();
        // One row is emitted per category definition, in the iteration order of
        // RecoveryCategory.ALL.
        for (RecoveryCategory.Definition def : RecoveryCategory.ALL) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("code", def.code());
            row.put("label", def.label());
            row.put("sources", def.sources());
            row.put("limitation", def.limitation());
            // Map.copyOf makes each row immutable but does not keep the LinkedHashMap insertion
            // order, and it throws NullPointerException if any value is null.
            out.add(Map.copyOf(row));
        }
        return ResponseEntity.ok(out);
    }

    /** Capability assessment for one evidence. */
    @GetMapping("/capability")
    public ResponseEntity<Map<String, Object>> capability(@RequestParam Long evidenceId) {
        // evidenceId is a required parameter, and the assessment map is returned as the body
        // unchanged.
        return ResponseEntity.ok(capabilityService.assess(evidenceId));
    }

    /** Run one recovery analysis and return its report. */
    @PostMapping("/analyze")
    public ResponseEntity<RecoveryDtos.Report> analyze(
            @RequestBody RecoveryDtos.AnalyzeRequest request) throws Exception {
        // The handler declares throws Exception, so any exception raised by the analysis
        // propagates out of this method unchanged.
        return ResponseEntity.ok(analysisService.analyze(request));
    }
}
