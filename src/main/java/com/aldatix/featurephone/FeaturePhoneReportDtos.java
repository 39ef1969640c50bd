/*
 * Mutable classes forming the feature-phone report tree. Report is the root: device captures, a
 * contact section, counts of other categories, job summaries, integrity values, gaps and
 * limitations. Maps use LinkedHashMap, so serialized entries keep the order they were added in.
 * Fields are filled through setters after construction.
 */
package com.aldatix.featurephone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Holder of the feature-phone report body written by {@link FeaturePhoneReportService}.
 * Collections start empty and mutable; the service appends to them after construction.
 */
public final class FeaturePhoneReportDtos {

    @Getter
    @Setter
    public static class Report {
        private String generatedAtUtc;
        private String toolVersion;
        private Long registrationId;
        private Long evidenceId;
        private String caseNumber;
        private String evidenceNumber;
        /**
         * These collections start empty and non-null, but their setters can replace them with
         * null.
         */
        private List<DeviceCapture> deviceInfo = new ArrayList<>();
        private ContactSection contacts;
        /**
         * Maps category to record count, in the order the categories were added.
         */
        private Map<String, Long> otherCategories = new LinkedHashMap<>();
        private List<JobSummary> jobs = new ArrayList<>();
        private Integrity integrity;
        private List<String> gaps = new ArrayList<>();
        private List<String> limitations = new ArrayList<>();
        /**
         * reportPath and reportSha256 stay null until assigned.
         */
        private String reportPath;
        private String reportSha256;
    }

    @Getter
    @Setter
    public static class DeviceCapture {
        private Long recordId;
        private String locator;
        private String sourcePath;
        private String confidence;
        private String catalogClassification;
        private List<String> catalogProfiles = new ArrayList<>();
        private Map<String, String> header = new LinkedHashMap<>();
        private Map<String, String> properties = new LinkedHashMap<>();
        /**
         * Set separately from the properties map; nothing here keeps it equal to
         * properties.size().
         */
        private Integer propertyCount;
    }

    @Getter
    @Setter
    public static class ContactSection {
        /**
         * totalRecords counts every contact record, while sampleRows holds the samples; nothing in
         * this class enforces sampleRowCap on that list.
         */
        private long totalRecords;
        private int sampleRowCap;
        private Map<String, Long> sourceCounts = new LinkedHashMap<>();
        private List<String> numberColumnsObserved = new ArrayList<>();
        private List<ContactSampleRow> sampleRows = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class ContactSampleRow {
        private Long recordId;
        private String locator;
        private String sourcePath;
        private String name;
        /**
         * One contact can carry several numbers, in the order they were added.
         */
        private List<String> numbers = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class JobSummary {
        private Long jobId;
        private String parserId;
        private String parserVersion;
        private String status;
        /**
         * The job counters are primitive ints that default to 0, while error stays null unless
         * set.
         */
        private int filesAttempted;
        private int filesSucceeded;
        private int filesFailed;
        private int recordsProduced;
        private String error;
        private List<String> warnings = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class Integrity {
        /**
         * Evidence and registration values sit side by side, so a reader can compare the evidence
         * SHA-256 with the manifest hash copied at registration.
         */
        private String evidenceSha256;
        private String evidenceIntegrityStatus;
        private String registrationManifestSha256;
        private String registrationVerificationStatus;
        private String acquisitionMethod;
        private String originalFilename;
        private String sourceLabel;
    }
}
