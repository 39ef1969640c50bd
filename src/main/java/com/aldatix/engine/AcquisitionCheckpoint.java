/*
 * Holds the resume state written at a disconnect pause: the destination folder name, a flag for
 * earlier per-file failures, the total bytes acquired and the files already staged, with JSON
 * conversion through one Jackson mapper. pauseForDisconnect fills it in and readCheckpoint parses
 * it back.
 */
package com.aldatix.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Durable checkpoint of a paused acquisition: the files already preserved in
 * staging and the session-consistent destination folder name, serialized as
 * JSON.
 */
public class AcquisitionCheckpoint {

    /**
     * One mapper is shared by toJson and fromJson; a Jackson ObjectMapper may be shared across
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A file fully preserved in staging at pause time. */
    public record CompletedFile(String relative, String remote, String sha256,
                                long size, String category, String detectionMethod) {
    }

    private String destRootName;
    private boolean skipped;
    private long totalBytes;
    /**
     * This list has no setter, so reading JSON relies on Jackson filling the list that the getter
     * returns.
     */
    private final List<CompletedFile> completed = new ArrayList<>();

    public String getDestRootName() {
        return destRootName;
    }

    public void setDestRootName(String destRootName) {
        this.destRootName = destRootName;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public List<CompletedFile> getCompleted() {
        return completed;
    }

    public static String toJson(AcquisitionCheckpoint checkpoint) throws IOException {
        return MAPPER.writeValueAsString(checkpoint);
    }

    /**
     * Malformed JSON throws here, and readCheckpoint rewraps it with the session id.
     */
    public static AcquisitionCheckpoint fromJson(String json) throws IOException {
        return MAPPER.readValue(json, AcquisitionCheckpoint.class);
    }
}
