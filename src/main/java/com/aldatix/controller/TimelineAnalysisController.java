/*
 * Exposes endpoints under /api/investigation/timeline for listing extractor sources, starting a
 * timeline run for a registration, and paging runs and their events within an optional time
 * window. The source list comes from TimelineExtractorRegistry, and run creation and queries go to
 * TimelineRunService. The controller requires registrationId before a run starts and turns the
 * from and to query strings into OffsetDateTime values before querying events.
 */
package com.aldatix.controller;

import com.aldatix.dto.TimelineEventDto;
import com.aldatix.dto.TimelineRunDto;
import com.aldatix.service.TimelineExtractorRegistry;
import com.aldatix.service.TimelineRunService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints:
 * GET  /api/investigation/timeline/sources
 * POST /api/investigation/timeline/runs
 * GET  /api/investigation/timeline/runs/{runId}
 * GET  /api/investigation/timeline/evidences/{registrationId}/runs
 * GET  /api/investigation/timeline/runs/{runId}/events
 */
@RestController
@RequestMapping("/api/investigation/timeline")
public class TimelineAnalysisController {

    private static final Logger logger = LoggerFactory.getLogger(TimelineAnalysisController.class);

    private final TimelineRunService timelineService;
    private final TimelineExtractorRegistry registry;

    public TimelineAnalysisController(TimelineRunService timelineService,
                                      TimelineExtractorRegistry registry) {
        this.timelineService = timelineService;
        this.registry = registry;
    }

    @GetMapping("/sources")
    public Map<String, Object> sources() {
        List<String> ids = registry.sourceIds();
        // The response has two keys: the source id list and its size.
        return Map.of("sources", ids, "count", ids.size());
    }

    @PostMapping("/runs")
    public ResponseEntity<TimelineRunDto> run(@RequestBody TimelineRunRequest request) {
        // Only registrationId is required; a missing sources list is passed on as null.
        if (request == null || request.getRegistrationId() == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        logger.info("[timeline] POST /api/investigation/timeline/runs registrationId={} sources={}",
                request.getRegistrationId(), request.getSources());
        // Starting a run answers 201 Created with the run DTO returned by the service.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(timelineService.runTimeline(request.getRegistrationId(), request.getSources()));
    }

    @GetMapping("/runs/{runId}")
    public TimelineRunDto getRun(@PathVariable Long runId) {
        return timelineService.getRun(runId);
    }

    /**
     * Runs are paged with a default limit of 20, events with a default limit of 100, both starting
     * at offset 0.
     */
    @GetMapping("/evidences/{registrationId}/runs")
    public List<TimelineRunDto> listRuns(@PathVariable Long registrationId,
                                         @RequestParam(defaultValue = "20") int limit,
                                         @RequestParam(defaultValue = "0") int offset) {
        return timelineService.listRuns(registrationId, limit, offset);
    }

    @GetMapping("/runs/{runId}/events")
    public List<TimelineEventDto> listEvents(@PathVariable Long runId,
                                             @RequestParam(defaultValue = "100") int limit,
                                             @RequestParam(defaultValue = "0") int offset,
                                             @RequestParam(required = false) String from,
                                             @RequestParam(required = false) String to) {
        // from and to are parsed independently, so either can be given alone and the other is
        // passed as null.
        return timelineService.listEvents(runId, limit, offset, parseInstant(from, "from"), parseInstant(to, "to"));
    }

    private OffsetDateTime parseInstant(String raw, String field) {
        // A missing or whitespace-only bound becomes null instead of a parse error.
        if (raw == null || raw.isBlank()) return null;
        try {
            // OffsetDateTime.parse requires an explicit offset, so a timestamp without a zone
            // offset is rejected.
            return OffsetDateTime.parse(raw.trim());
        } catch (RuntimeException e) {
            // Any parse failure becomes IllegalArgumentException naming the offending field, so
            // from and to errors are distinguishable.
            throw new IllegalArgumentException(field + " must be an ISO-8601 timestamp such as 2024-01-31T18:00:00Z");
        }
    }

    /**
     * Request body for starting a timeline run; {@code sources} is optional.
     */
    public static class TimelineRunRequest {
        /**
         * Bound from the JSON body through the setters; registrationId is checked by run, and
         * sources may be omitted.
         */
        private Long registrationId;
        private List<String> sources;

        public Long getRegistrationId() {
            return registrationId;
        }

        public void setRegistrationId(Long registrationId) {
            this.registrationId = registrationId;
        }

        public List<String> getSources() {
            return sources;
        }

        public void setSources(List<String> sources) {
            this.sources = sources;
        }
    }
}
