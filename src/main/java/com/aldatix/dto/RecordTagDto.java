/*
 * Data holder of ids, tag display fields, a note, an assigner and timestamps; Lombok supplies
 * accessors, equality, a builder and constructors.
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
public class RecordTagDto {
    private Long recordTagId;
    private Long recordId;
    private Long registrationId;
    private Long tagId;
    private String tagName;
    private String tagColor;
    private String note;
    private String assignedBy;
    /**
     * Timestamps are kept as plain strings, so no date format is enforced here.
     */
    private String createdAt;
    private String updatedAt;
}
