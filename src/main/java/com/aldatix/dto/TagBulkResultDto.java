/*
 * Plain data carrier, with Lombok-generated accessors, constructors and builder, for the result of
 * a bulk tag assignment.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Counters returned by bulk tag assignment. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TagBulkResultDto
{
    private String scope;
    private String category;
    /**
     * The counters are primitive long, so any the builder or no-args constructor leaves unset read
     * as zero, never null.
     */
    private long recordsInScope;
    private long assignmentsCreated;
    private long assignmentsSkippedAsExisting;
    private long recordsOutsideScopeRejected;
    private List<Long> tagIds;
    private List<RecordTagDto> assignments;
}
