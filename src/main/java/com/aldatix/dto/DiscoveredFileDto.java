/*
 * Lombok generates accessors, equals, hashCode, toString, a builder and no-arg and all-args
 * constructors for this file record.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiscoveredFileDto {
    /**
     * The all-args constructor takes parameters in this field order, so reordering fields changes
     * its signature.
     */
    private Long fileId;
    private String relPath;
    private Long fileSize;
    private String modifiedAt;
    private String magicType;
    private String detection;
    private String sha256;
    private String status;
}
