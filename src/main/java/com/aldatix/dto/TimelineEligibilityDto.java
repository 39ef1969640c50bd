package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Indicates whether timeline analysis can be run for a given registration and evidence item.
 *
 * <p>When {@code eligible} is false, {@code excludedRuns} and {@code blockingReasons}
 * describe what is blocking the analysis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimelineEligibilityDto {

    /**
     * Boxed IDs stay null when unset, while the primitive flags and counts below default to false
     * or zero.
     */
    private Long registrationId;
    private Long evidenceId;

    private boolean eligible;

    private boolean preAnalysisComplete;
    private long inventoryFiles;

    private boolean parsingComplete;
    private int totalJobs;
    private int runningJobs;
    private int failedJobs;

    /** Parsers contributing to the timeline. */
    private List<String> contributingParsers;

    private long availableRecords;

    /** Parser runs excluded from the timeline. */
    private List<ExcludedRun> excludedRuns;

    /** Reasons why eligibility is not granted. */
    private List<String> blockingReasons;

    /**
     * Static, so runs can be built without an enclosing TimelineEligibilityDto instance.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExcludedRun {
        /**
         * Boxed, so a run without a job ID stays null rather than zero.
         */
        private Long jobId;
        private String parserId;
        private int filesAttempted;
        private int filesSucceeded;
        private int filesFailed;
        private int recordsProduced;
        /** Reason the run was excluded. */
        private String reason;
    }
}
