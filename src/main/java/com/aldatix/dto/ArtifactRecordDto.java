package com.aldatix.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Flat view of an artifact record; the nested {@code data} object is kept as a
 * {@code Map<String,Object>}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactRecordDto {

    private Long recordId;

    private Long jobId;

    private Long registrationId;

    private String parserId;

    private String parserVersion;

    private String category;

    /**
     * Lombok's equals and hashCode include this map, so changing its contents after storing the
     * DTO in a hash set breaks lookup.
     */
    private Map<String, Object> data;

    private Long sourceFileId;

    private String sourceRelPath;

    private String locator;

    private String confidence;

}
