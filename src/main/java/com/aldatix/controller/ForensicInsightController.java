/*
 * Serves forensic-insight content over REST: the daily banner for today or for a given date,
 * rotation away from the current insight, detail lookup by UUID or numeric id, and a
 * published-count statistic. Each endpoint calls one method of ForensicInsightService, and the
 * detail lookups turn an empty Optional into a 404.
 */
package com.aldatix.controller;

import com.aldatix.dto.ForensicInsightBannerDto;
import com.aldatix.dto.ForensicInsightDetailDto;
import com.aldatix.dto.ForensicInsightRotationDto;
import com.aldatix.service.ForensicInsightService;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/forensic-insights")
@RequiredArgsConstructor
public class ForensicInsightController {

    /**
     * Lombok's RequiredArgsConstructor generates the constructor that injects this final field.
     */
    private final ForensicInsightService service;

    @GetMapping("/daily")
    public ForensicInsightBannerDto getDailyInsight() {
        return service.getDailyInsight();
    }

    @GetMapping("/daily/{date}")
    public ForensicInsightBannerDto getDailyInsightForDate(@PathVariable String date) {
        // LocalDate.parse accepts ISO dates such as 2020-01-31; any other form throws
        // DateTimeParseException before the service is called.
        return service.getDailyInsightForDate(LocalDate.parse(date));
    }

    @PostMapping("/rotate")
    public ForensicInsightRotationDto rotateInsight(
            @RequestParam(required = false) Long currentInsightId) {
        // currentInsightId may be omitted, in which case null is passed on to the service.
        return service.rotateInsight(currentInsightId);
    }

    @GetMapping("/detail/{uuid}")
    public ResponseEntity<ForensicInsightDetailDto> getDetail(
            @PathVariable UUID uuid) {
        // The path segment must parse as a UUID, or the request fails before this method runs; an
        // empty result gives 404.
        return service.getDetailByUuid(uuid)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    @GetMapping("/detail/id/{id}")
    public ResponseEntity<ForensicInsightDetailDto> getDetailById(
            @PathVariable Long id) {
        // Same 404 handling as the UUID lookup, keyed by the numeric id.
        return service.getDetailById(id)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    @GetMapping("/stats")
    public Map<String, Object> getStats() {
        // The count is returned under a single key; Map.of rejects a null count.
        return Map.of("publishedCount", service.getPublishedCount());
    }
}
