/*
 * Exposes the HTTP endpoints for one registered evidence: registering it, listing and fetching
 * registrations, verifying them, running and paging its inventory, streaming previews of
 * inventoried file bytes, and reporting its profile and timeline eligibility. Each handler checks
 * or converts its inputs and then hands off to one of four injected services, and the controller
 * holds no other state. The preview path first resolves the file through the content service, then
 * narrows it to a byte window with parseRange, and only then opens exactly that window and wraps
 * it in response headers. Bad input is reported by throwing IllegalArgumentException.
 */
package com.aldatix.controller;

import com.aldatix.dto.CategoryCountDto;
import com.aldatix.dto.DiscoveredFileDto;
import com.aldatix.dto.EvidenceProfileDto;
import com.aldatix.dto.InventorySummaryDto;
import com.aldatix.dto.InvestigationEvidenceDto;
import com.aldatix.dto.InvestigationEvidenceRegisterRequest;
import com.aldatix.dto.TimelineEligibilityDto;
import com.aldatix.service.EvidenceFileContentService;
import com.aldatix.service.EvidenceInventoryService;
import com.aldatix.service.InvestigationEvidenceService;
import com.aldatix.service.TimelineReadinessService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/investigation/evidences")
public class InvestigationEvidenceController {

    /**
     * One static logger is shared by every request handled by this controller.
     */
    private static final Logger logger = LoggerFactory.getLogger(InvestigationEvidenceController.class);

    private final InvestigationEvidenceService service;
    private final EvidenceInventoryService inventoryService;
    private final EvidenceFileContentService fileContentService;
    private final TimelineReadinessService timelineReadinessService;

    public InvestigationEvidenceController(InvestigationEvidenceService service,
                                            EvidenceInventoryService inventoryService,
                                            EvidenceFileContentService fileContentService,
                                            TimelineReadinessService timelineReadinessService) {
        this.service = service;
        this.fileContentService = fileContentService;
        this.inventoryService = inventoryService;
        this.timelineReadinessService = timelineReadinessService;
    }

    @PostMapping("/register")
    public ResponseEntity<InvestigationEvidenceDto> register(@RequestBody InvestigationEvidenceRegisterRequest request) {
        // Both a missing body and a body without evidenceId are rejected before the service is
        // called, so register never receives a null id.
        if (request == null || request.getEvidenceId() == null) {
            throw new IllegalArgumentException("evidenceId is required");
        }
        logger.info("[investigation] POST /api/investigation/evidences/register evidenceId={}", request.getEvidenceId());
        InvestigationEvidenceDto created = service.register(request.getEvidenceId());
        logger.info("[investigation] registration ok registrationId={} evidenceId={}",
                created.getRegistrationId(), created.getEvidenceId());
        // A successful registration answers 201 Created with the new DTO rather than the default
        // 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @GetMapping
    public List<InvestigationEvidenceDto> list(@RequestParam(required = false) Long caseId) {
        return service.list(caseId);
    }

    @GetMapping("/{id}")
    public InvestigationEvidenceDto get(@PathVariable Long id) {
        return service.get(id);
    }

    @GetMapping("/by-evidence/{evidenceId}")
    public InvestigationEvidenceDto getByEvidence(
            @PathVariable String evidenceId,
            @RequestParam String caseId) {
        // Both ids arrive as strings and are parsed here, so a value such as "abc" fails with a
        // descriptive IllegalArgumentException instead of a parameter binding error.
        Long evidenceKey;
        Long caseKey;
        try {
            evidenceKey = Long.valueOf(evidenceId);
            caseKey = Long.valueOf(caseId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("evidenceId and caseId must be numeric identifiers");
        }
        return service.getByEvidence(evidenceKey, caseKey);
    }

    @PostMapping("/{id}/verify")
    public Map<String, Object> verify(@PathVariable Long id) {
        return service.verify(id);
    }

    /**
     * Inventory an EVIDENCE registration and return the inventory summary.
     */
    @PostMapping("/{id}/inventory")
    public InventorySummaryDto inventory(@PathVariable Long id) {
        logger.info("[investigation] POST /api/investigation/evidences/{}/inventory", id);
        return inventoryService.runInventory(id);
    }

    /**
     * limit defaults to 100 and offset to 0, and neither is range-checked here; magicType is an
     * optional filter passed as null when absent.
     */
    @GetMapping("/{id}/files")
    public List<DiscoveredFileDto> files(
            @PathVariable Long id,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(required = false) String magicType) {
        return inventoryService.listFiles(id, limit, offset, magicType);
    }

    @GetMapping("/{id}/files/counts")
    public List<CategoryCountDto> fileCounts(@PathVariable Long id) {
        return inventoryService.fileCategoryCounts(id);
    }

    /**
     * Preview the BYTES of one inventoried file. Honours a single Range
     * request (206). Each response carries the evidence SHA-256 and file name.
     */
    @GetMapping("/{id}/files/{fileId}/content")
    public ResponseEntity<InputStreamResource> fileContent(
            @PathVariable Long id,
            @PathVariable Long fileId,
            @RequestHeader(value = "Range", required = false) String rangeHeader) {
        // The file is resolved before the Range header is read, because parseRange needs the file
        // size to clamp the window.
        EvidenceFileContentService.PreviewFile preview =
                fileContentService.resolveForPreview(id, fileId);
        // The window holds an inclusive start, an inclusive end and a flag that is 1 only when a
        // range was accepted.
        long[] window = parseRange(rangeHeader, preview.size());
        long start = window[0];
        long end = window[1];
        boolean partial = window[2] == 1;
        // The end is inclusive, hence the +1: "bytes=0-99" gives length 100, and an empty file's
        // window {0, -1, 0} gives length 0.
        long length = end - start + 1;
        InputStream body;
        try {
            // Only the computed window is opened; an IOException becomes IllegalArgumentException,
            // so callers see the same exception type as for bad input.
            body = fileContentService.openRange(preview, start, length);
        } catch (IOException e) {
            throw new IllegalArgumentException("Inventoried file could not be opened for preview");
        }
        // The status is 206 only when parseRange accepted a range, otherwise 200; a rejected range
        // still serves the whole file rather than answering 416.
        ResponseEntity.BodyBuilder builder = ResponseEntity.status(
                        partial ? HttpStatus.PARTIAL_CONTENT : HttpStatus.OK)
                .contentType(MediaType.parseMediaType(preview.contentType()))
                .header("Content-Disposition",
                        "inline; filename=\"" + preview.fileName() + "\"")
                .header("Cache-Control", "no-store")
                .header("X-Evidence-SHA256", preview.sha256() == null ? "" : preview.sha256())
                .header("X-Evidence-File-Name", preview.fileName())
                .header("Accept-Ranges", "bytes")
                .contentLength(length);
        if (partial) {
            // Content-Range reports the inclusive bounds and the total size, for example "bytes
            // 100-199/1000" for a 100-byte slice of a 1000-byte file.
            builder.header("Content-Range",
                    "bytes " + start + "-" + end + "/" + preview.size());
        }
        // The opened stream becomes the response body and is read as the body is written.
        return builder.body(new InputStreamResource(body));
    }

    /**
     * Parse a single "bytes=start-end" Range header. Returns {start, end,
     * partial-flag}. Malformed or multi-range requests fall back to the full
     * file rather than erroring.
     */
    private long[] parseRange(String rangeHeader, long size) {
        // Any fallback returns the full window {0, size-1, 0}. An empty file gets {0, -1, 0},
        // a length of 0.
        long first = 0;
        // The fallback window covers the whole file; for size 1000 it is {0, 999, 0}.
        long last = size - 1;
        // A missing header, a unit other than bytes, or an empty file all fall back to the whole
        // file.
        if (rangeHeader == null || !rangeHeader.startsWith("bytes=") || size <= 0) {
            return new long[]{first, last, 0};
        }
        String spec = rangeHeader.substring("bytes=".length()).trim();
        if (spec.contains(",")) {
            return new long[]{first, last, 0};  // multi-range: serve the whole file
        }
        // A spec with no dash cannot be split into bounds, so it falls back as well.
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return new long[]{first, last, 0};
        }
        try {
            String startStr = spec.substring(0, dash).trim();
            String endStr = spec.substring(dash + 1).trim();
            long start;
            long end;
            // An empty start means a suffix range: for size 1000, "bytes=-200" gives start 800 and
            // end 999, and "bytes=-5000" clamps start to 0.
            if (startStr.isEmpty()) {
                // suffix range: last N bytes
                long suffix = Long.parseLong(endStr);
                // A suffix of 0 or less would select no bytes, so the whole file is served
                // instead.
                if (suffix <= 0) return new long[]{first, last, 0};
                start = Math.max(size - suffix, 0);
                end = size - 1;
            } else {
                start = Long.parseLong(startStr);
                // An empty end means "to the end of the file": "bytes=500-" on a 1000-byte file
                // ends at 999.
                end = endStr.isEmpty() ? size - 1 : Long.parseLong(endStr);
            }
            // A start at or past the end of the file (e.g. "bytes=1000-" on 1000 bytes) or an end
            // before the start falls back to the whole file.
            if (start < 0 || start >= size || end < start) {
                return new long[]{first, last, 0};
            }
            // An end beyond the file is clamped: "bytes=900-5000" on 1000 bytes yields {900, 999,
            // 1}.
            return new long[]{start, Math.min(end, size - 1), 1};
        } catch (NumberFormatException e) {
            return new long[]{first, last, 0};
        }
    }

    @GetMapping("/{id}/profile")
    public EvidenceProfileDto profile(@PathVariable Long id) {
        return inventoryService.profile(id);
    }

    /**
     * Timeline eligibility for this evidence.
     */
    @GetMapping("/{id}/timeline-eligibility")
    public TimelineEligibilityDto timelineEligibility(@PathVariable Long id) {
        logger.info("[investigation] GET /api/investigation/evidences/{}/timeline-eligibility", id);
        return timelineReadinessService.evaluate(id);
    }

    @GetMapping("/{id}/profile/entries")
    public List<EvidenceProfileDto.ArchiveEntry> profileEntries(
            @PathVariable Long id,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "0") int offset) {
        // Archive entries of the profile are paged with the same defaults as the file listing:
        // limit 100, offset 0.
        return inventoryService.profileEntries(id, limit, offset);
    }
}
