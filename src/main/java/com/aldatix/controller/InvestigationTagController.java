/*
 * Exposes endpoints under /api/investigation for managing tag definitions, their keyboard
 * shortcuts and the shortcut setting, and for assigning tags to artifact records or removing them.
 * Every handler delegates to EvidenceTagService, and only request logging happens here. Creation
 * answers 201, deletions answer 204 with no body, and the other endpoints return the service
 * result directly.
 */
package com.aldatix.controller;

import com.aldatix.dto.RecordTagDto;
import com.aldatix.dto.TagAssignRequest;
import com.aldatix.dto.TagBulkResultDto;
import com.aldatix.dto.TagDefinitionDto;
import com.aldatix.dto.TagSettingsDto;
import com.aldatix.dto.TagUpsertRequest;
import com.aldatix.service.EvidenceTagService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints:
 *   GET    /api/investigation/tags
 *   POST   /api/investigation/tags
 *   PUT    /api/investigation/tags/{tagId}
 *   DELETE /api/investigation/tags/{tagId}
 *   PUT    /api/investigation/tags/{tagId}/shortcut
 *   POST   /api/investigation/tags/shortcuts/reset
 *   GET    /api/investigation/tags/settings
 *   PUT    /api/investigation/tags/settings
 *   GET    /api/investigation/tags/assignments?registrationId=
 *   GET    /api/investigation/artifacts/{recordId}/tags
 *   POST   /api/investigation/tags/assign
 *   POST   /api/investigation/tags/unassign
 *   DELETE /api/investigation/tags/assignments/{recordTagId}
 */
@RestController
@RequestMapping("/api/investigation")
public class InvestigationTagController {

    private static final Logger logger = LoggerFactory.getLogger(InvestigationTagController.class);

    private final EvidenceTagService service;

    public InvestigationTagController(EvidenceTagService service) {
        this.service = service;
    }

    @GetMapping("/tags")
    public List<TagDefinitionDto> listTags() {
        return service.list();
    }

    @PostMapping("/tags")
    public ResponseEntity<TagDefinitionDto> createTag(@RequestBody TagUpsertRequest request) {
        logger.info("[investigation] POST /api/investigation/tags name={}", request.getName());
        // A created tag is returned with 201 Created rather than the default 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.create(request));
    }

    @PutMapping("/tags/{tagId}")
    public TagDefinitionDto updateTag(@PathVariable Long tagId,
                                       @RequestBody TagUpsertRequest request) {
        // Updates take the same request type as creation; the fields it honours are decided by the
        // service.
        return service.update(tagId, request);
    }

    @DeleteMapping("/tags/{tagId}")
    public ResponseEntity<Void> deleteTag(@PathVariable Long tagId) {
        service.delete(tagId);
        // Deletion answers 204 No Content with an empty body.
        return ResponseEntity.noContent().build();
    }

    @PutMapping("/tags/{tagId}/shortcut")
    public TagDefinitionDto setShortcut(@PathVariable Long tagId,
                                         @RequestBody TagUpsertRequest request) {
        // Only the shortcut field of the request is forwarded; any other fields in the body are
        // ignored.
        return service.setShortcut(tagId, request.getShortcut());
    }

    @PostMapping("/tags/shortcuts/reset")
    public List<TagDefinitionDto> resetShortcuts() {
        logger.info("[investigation] POST /api/investigation/tags/shortcuts/reset");
        // The reset returns the tag list as the service leaves it after resetting.
        return service.resetShortcuts();
    }

    @GetMapping("/tags/settings")
    public TagSettingsDto settings() {
        return service.settings();
    }

    @PutMapping("/tags/settings")
    public TagSettingsDto updateSettings(@RequestBody TagSettingsDto request) {
        // Only shortcutsEnabled is read from the body; other settings fields are not forwarded.
        return service.updateSettings(request.getShortcutsEnabled());
    }

    @GetMapping("/tags/assignments")
    public List<RecordTagDto> assignments(@RequestParam Long registrationId) {
        return service.assignmentsFor(registrationId);
    }

    @GetMapping("/artifacts/{recordId}/tags")
    public List<RecordTagDto> recordTags(@PathVariable Long recordId) {
        return service.assignmentsForRecord(recordId);
    }

    @PostMapping("/tags/assign")
    public TagBulkResultDto assign(@RequestBody TagAssignRequest request) {
        // The logged scope depends only on category: a null category is logged as RECORDS and any
        // other as ARTIFACT; a null tag list is logged as 0 tags. The whole request goes to the
        // service unchanged.
        logger.info("[investigation] POST /api/investigation/tags/assign scope={} category={} tags={}",
                request.getCategory() == null ? "RECORDS" : "ARTIFACT",
                request.getCategory(),
                request.getTagIds() == null ? 0 : request.getTagIds().size());
        return service.assign(request);
    }

    @PostMapping("/tags/unassign")
    public Map<String, Object> unassign(@RequestBody TagAssignRequest request) {
        // Unassignment uses only the registration id, record ids and tag ids; a category in the
        // request is not read here.
        long removed = service.unassign(request.getRegistrationId(),
                request.getRecordIds(), request.getTagIds());
        // The count is wrapped in a single-key map, so the response looks like {"removed": 3}.
        return Map.of("removed", removed);
    }

    @DeleteMapping("/tags/assignments/{recordTagId}")
    public ResponseEntity<Void> removeAssignment(@PathVariable Long recordTagId) {
        // Removes one assignment by its own id and answers 204 No Content.
        service.removeAssignment(recordTagId);
        return ResponseEntity.noContent().build();
    }
}
