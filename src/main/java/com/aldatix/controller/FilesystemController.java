/*
 * Exposes filesystem browsing, path validation and size estimation as read-only GET endpoints.
 * Each endpoint takes a path and forwards it to one FilesystemService method, returning that
 * service's result type as the response body.
 */
package com.aldatix.controller;

import com.aldatix.service.FilesystemService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Filesystem browsing, path validation and size estimation. */
@RestController
@RequestMapping("/api/filesystem")
public class FilesystemController {

    private final FilesystemService filesystemService;

    public FilesystemController(FilesystemService filesystemService) {
        this.filesystemService = filesystemService;
    }

    /** Roots for the browser to start from. */
    @GetMapping("/roots")
    public Map<String, Object> roots() {
        // Wraps the root list under a single "roots" key. Map.of would reject a null list.
        return Map.of("roots", filesystemService.roots());
    }

    @GetMapping("/browse")
    public FilesystemService.BrowseResult browse(@RequestParam String path) throws Exception {
        // Checked exceptions from browsing propagate out of the endpoint.
        return filesystemService.browse(path);
    }

    /** Validate a path without browsing. */
    @GetMapping("/validate")
    public FilesystemService.PathValidation validate(@RequestParam String path) {
        // Unlike browse, validation declares no checked exception.
        return filesystemService.validate(path);
    }

    @GetMapping("/size")
    public FilesystemService.SizeEstimate size(@RequestParam String path) throws Exception {
        // Estimation can throw checked exceptions, which are left to propagate.
        return filesystemService.estimateSize(path);
    }
}
