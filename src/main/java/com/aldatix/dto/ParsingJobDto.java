/*
 * Lombok-generated data holder describing one parsing job: its ids, parser, status, outcome
 * counts, error, warnings and timestamps.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParsingJobDto {
    private Long jobId;
    private Long registrationId;
    private String parserId;
    private String parserVersion;
    private String status;
    /**
     * Primitive counts default to 0, not null, when unset by the builder or no-arg constructor.
     */
    private int filesAttempted;
    private int filesSucceeded;
    private int filesFailed;
    private int recordsProduced;
    private String error;
    private List<String> warnings;
    private String startedAt;
    private String finishedAt;
}
