/*
 * Builds up the outcome of one acquisition run as it goes. Callers note each attempt, then a
 * success or a failure per object, and later read the counts, totals and entry lists to build the
 * manifest. The succeeded and failed counts are the sizes of the entry lists, while attempted is a
 * separate counter that need not equal their sum.
 */
package com.aldatix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-run bookkeeping of one acquisition: attempt, success and failure counts,
 * the acquired files and the failures, in the manifest's entry forms.
 * Not thread-safe; one tracker belongs to one running job.
 */
public class AcquisitionFileTracker {

    /**
     * A shared static mapper; since it is private, only categoryStatsJson uses it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<AcquisitionManifestService.AcquiredFileEntry> files = new ArrayList<>();
    private final List<AcquisitionManifestService.ManifestFailureEntry> failures = new ArrayList<>();
    private int attempted;
    private long bytesAcquired;

    public void noteAttempt() {
        attempted++;
    }

    public void noteSuccess(String relativePath, long sizeBytes, String sha256, int attempts, String sourceRef,
                            FileTypeSniffer.Category category, FileTypeSniffer.DetectionMethod detectionMethod) {
        // Enum values are stored by name, and null stays null, so the entry holds plain strings.
        files.add(new AcquisitionManifestService.AcquiredFileEntry(relativePath, sizeBytes, sha256, attempts, sourceRef,
                category == null ? null : category.name(),
                detectionMethod == null ? null : detectionMethod.name()));
        // A long total, so byte counts past the int range do not overflow.
        bytesAcquired += sizeBytes;
    }

    /**
     * A null code is stored as a null name; unlike noteSuccess, this adds nothing to the byte
     * total.
     */
    public void noteFailure(String objectRef, AcquisitionFailureCode code, String message, int attempts) {
        failures.add(new AcquisitionManifestService.ManifestFailureEntry(objectRef,
                code == null ? null : code.name(), message, attempts));
    }

    public int getAttempted() {
        return attempted;
    }

    public int getSucceeded() {
        return files.size();
    }

    public int getFailed() {
        return failures.size();
    }

    public long getBytesAcquired() {
        return bytesAcquired;
    }

    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    /**
     * Returns the live list, not a copy, so later notes show up in it and callers can change it.
     */
    public List<AcquisitionManifestService.AcquiredFileEntry> getFiles() {
        return files;
    }

    public List<AcquisitionManifestService.ManifestFailureEntry> getFailures() {
        return failures;
    }

    /** Files and bytes per category, in the manifest's "categories" form: {"IMAGE":{"files":2,"bytes":150}}. */
    public String categoryStatsJson() {
        Map<String, Map<String, Long>> stats = new LinkedHashMap<>();
        for (AcquisitionManifestService.AcquiredFileEntry file : files) {
            // A null category is keyed by String.valueOf as the string "null", and categories keep
            // the order they were first seen.
            Map<String, Long> row = stats.computeIfAbsent(String.valueOf(file.category()), k -> new LinkedHashMap<>());
            row.merge("files", 1L, Long::sum);
            // Each file adds 1 to "files" and its size to "bytes"; a tracker with no files gives
            // "{}".
            row.merge("bytes", file.sizeBytes(), Long::sum);
        }
        try {
            return MAPPER.writeValueAsString(stats);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked so callers need no catch block.
            throw new IllegalStateException(e);
        }
    }
}
