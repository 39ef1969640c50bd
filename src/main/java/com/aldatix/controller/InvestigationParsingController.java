/*
 * Exposes endpoints under /api/investigation for the parser catalogue, for starting parse jobs on
 * a whole registration or on chosen archive entries, for reading jobs, and for paging and counting
 * artifact records. The parser list comes from ParserRegistry, job and artifact queries go to
 * ParsingJobService, and entry-based parsing goes to ArchiveEntryExtractionService. Handlers
 * convert or filter request input before delegating and keep no state between calls.
 */
package com.aldatix.controller;

import com.aldatix.dto.ArtifactRecordDto;
import com.aldatix.dto.CategoryCountDto;
import com.aldatix.dto.ParserInfoDto;
import com.aldatix.dto.ParsingJobDto;
import com.aldatix.parsers.ParserRegistry;
import com.aldatix.service.ArchiveEntryExtractionService;
import com.aldatix.service.ParsingJobService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints:
 *   GET  /api/investigation/parsers
 *   POST /api/investigation/evidences/{registrationId}/parse/{parserId}
 *   POST /api/investigation/evidences/{registrationId}/parse-entries
 *   GET  /api/investigation/jobs?registrationId=
 *   GET  /api/investigation/jobs/{jobId}
 *   GET  /api/investigation/artifacts?registrationId=&category=&limit=&offset=
 *   GET  /api/investigation/artifacts/counts?registrationId=&caseId=
 */
@RestController
@RequestMapping("/api/investigation")
public class InvestigationParsingController {

    private static final Logger logger = LoggerFactory.getLogger(InvestigationParsingController.class);

    private final ParserRegistry registry;
    private final ParsingJobService jobService;
    private final ArchiveEntryExtractionService extractionService;

    public InvestigationParsingController(ParserRegistry registry,
                                           ParsingJobService jobService,
                                           ArchiveEntryExtractionService extractionService) {
        this.registry = registry;
        this.jobService = jobService;
        this.extractionService = extractionService;
    }

    @GetMapping("/parsers")
    public List<ParserInfoDto> parsers() {
        // Each registered parser becomes a DTO of its id, version and description, in the order
        // the registry returns them.
        return registry.list().stream()
                .map(p -> new ParserInfoDto(p.parserId(), p.version(), p.description()))
                .toList();
    }

    @PostMapping("/evidences/{registrationId}/parse/{parserId}")
    public ParsingJobDto parse(@PathVariable Long registrationId,
                                @PathVariable String parserId) {
        logger.info("[investigation] POST /api/investigation/evidences/{}/parse/{}",
                registrationId, parserId);
        // The parser id is passed through as given; this handler does not check it against the
        // registry.
        return jobService.runJob(registrationId, parserId);
    }

    @PostMapping("/evidences/{registrationId}/parse-entries")
    public ParsingJobDto parseEntries(@PathVariable Long registrationId,
                                       @RequestBody Map<String, Object> body) {
        // The body is a loose map, so a null body is treated the same as a body whose fields are
        // missing.
        Object parserIdRaw = body == null ? null : body.get("parserId");
        Object entriesRaw = body == null ? null : body.get("entries");
        // parserId must be a non-blank String; a number, a blank string or a missing key is
        // rejected with IllegalArgumentException.
        if (!(parserIdRaw instanceof String parserId) || parserId.isBlank()) {
            throw new IllegalArgumentException("parserId is required");
        }
        // A non-list entries value becomes an empty list, and elements that are not strings, nulls
        // included, are dropped silently: ["a", 3, null] becomes ["a"].
        List<String> entries = entriesRaw instanceof List<?> l
                ? l.stream().filter(x -> x instanceof String).map(x -> (String) x).toList()
                : List.of();
        // The entry count is logged after filtering, so it reflects what is actually sent to the
        // extraction service.
        logger.info("[investigation] POST /api/investigation/evidences/{}/parse-entries parser={} entries={}",
                registrationId, parserId, entries.size());
        return extractionService.extractAndParse(registrationId, parserId, entries);
    }

    @GetMapping("/jobs")
    public List<ParsingJobDto> jobs(@RequestParam Long registrationId) {
        return jobService.listJobs(registrationId);
    }

    @GetMapping("/jobs/{jobId}")
    public ParsingJobDto job(@PathVariable Long jobId) {
        return jobService.getJob(jobId);
    }

    /**
     * category, tagIds and untaggedOnly are optional filters; untaggedOnly defaults to false, and
     * limit and offset default to 100 and 0.
     */
    @GetMapping("/artifacts")
    public List<ArtifactRecordDto> artifacts(
            @RequestParam Long registrationId,
            @RequestParam(required = false) String category,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(required = false) List<Long> tagIds,
            @RequestParam(required = false, defaultValue = "false") boolean untaggedOnly) {
        return jobService.listArtifacts(registrationId, category, limit, offset, tagIds, untaggedOnly);
    }

    @GetMapping("/artifacts/counts")
    public List<CategoryCountDto> artifactCounts(@RequestParam String registrationId,
                                                  @RequestParam String caseId) {
        // Both ids are bound as strings and parsed by hand, so a non-numeric value fails with a
        // message naming both parameters.
        Long registrationKey;
        Long caseKey;
        try {
            registrationKey = Long.valueOf(registrationId);
            caseKey = Long.valueOf(caseId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("registrationId and caseId must be numeric identifiers");
        }
        return jobService.counts(registrationKey, caseKey);
    }
}
