/*
 * Provides REST endpoints for annotations in the investigation workspace. Annotations are created
 * and listed per artifact record, listed per registration, and deleted by their own id. Every
 * operation goes through AnnotationService, and this controller only sets the status codes: 201 on
 * create and 204 on delete.
 */
package com.aldatix.controller;

import com.aldatix.dto.AnnotationCreateRequest;
import com.aldatix.dto.AnnotationDto;
import com.aldatix.service.AnnotationService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Investigation workspace annotation APIs. */
@RestController
@RequestMapping("/api/investigation")
public class InvestigationAnnotationController {

    private static final Logger logger = LoggerFactory.getLogger(InvestigationAnnotationController.class);

    private final AnnotationService service;

    public InvestigationAnnotationController(AnnotationService service) {
        this.service = service;
    }

    /**
     * The record id from the path and the request body are passed together to the service.
     */
    @PostMapping("/artifacts/{recordId}/annotations")
    public ResponseEntity<AnnotationDto> create(@PathVariable Long recordId,
                                                @RequestBody AnnotationCreateRequest request) {
        logger.info("[investigation] POST /api/investigation/artifacts/{}/annotations", recordId);
        // The created annotation is returned with 201 rather than 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.create(recordId, request));
    }

    @GetMapping("/artifacts/{recordId}/annotations")
    public List<AnnotationDto> listByRecord(@PathVariable Long recordId) {
        // Lists the annotations attached to one artifact record.
        return service.listByRecord(recordId);
    }

    @GetMapping("/annotations")
    public List<AnnotationDto> listByRegistration(@RequestParam Long registrationId) {
        return service.listByRegistration(registrationId);
    }

    @DeleteMapping("/annotations/{annotationId}")
    public ResponseEntity<Void> delete(@PathVariable Long annotationId) {
        // The delete runs first, and the empty 204 response is returned only if it completes
        // without an exception.
        service.delete(annotationId);
        return ResponseEntity.noContent().build();
    }
}
