/*
 * Holds the request and report bodies of the recovery analysis as mutable beans; Lombok generates
 * a getter and setter for every field.
 */
package com.aldatix.service.recovery;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Request and report bodies of the recovery analysis. */
public final class RecoveryDtos {

    private RecoveryDtos() {
    }

    @Getter
    @Setter
    public static class AnalyzeRequest {
        private Long evidenceId;
        /**
         * Boxed, so a flag left out of the request is null rather than false, and readers must
         * handle null.
         */
        private Boolean acknowledgeLimitations;
        /**
         * Category codes, which RecoveryCategory.isKnown can check one by one.
         */
        private List<String> categories;
        /**
         * Boxed like acknowledgeLimitations, so an omitted value stays null.
         */
        private Boolean includeSecondaryCopies;
    }

    @Getter
    @Setter
    public static class Candidate {
        private String artifactType;
        private String status;
        private String statusLabel;
        private String confidence;
        private String fileName;
        private String sourcePath;
        /**
         * String-to-string pairs, while details allows values of any type.
         */
        private Map<String, String> provenance;
        private Map<String, Object> details;
        private List<String> warnings;
    }

    @Getter
    @Setter
    public static class Report {
        private Long evidenceId;
        private String evidenceNumber;
        private String caseNumber;
        private List<String> categories;
        private String examinedRoot;
        private String examinedRootHash;
        /**
         * Plain int counts, so an unset report reads as zero rather than null.
         */
        private int filesExamined;
        private int databasesExamined;
        private List<Candidate> candidates;
        private Map<String, Integer> statusCounts;
        private List<String> gaps;
        private List<String> limitations;
        private Map<String, String> verification;
        private String generatedAtUtc;
        private String toolVersion;
        private String parserVersions;
        private String reportPath;
        private String reportSha256;
    }
}
