/*
 * Builds one examiner report for a registration from artifact records and parsing jobs already
 * stored for it, and writes it as JSON with a hash sidecar. analyze loads the registration and its
 * evidence, counts records per category and rejects the request when both feature-phone categories
 * are empty. It then runs the add* builders in a fixed order, and each one fills its own section
 * of the shared report while appending to the report's common gaps and limitations lists.
 * persistReport runs last: it writes the file and sidecar, stores the path and hash in the report,
 * then logs a custody event and an audit record. The private helpers turn stored record payloads
 * into plain maps and strings for the builders.
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.domain.Evidence;
import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.domain.ParsingJob;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;
import com.aldatix.repository.ParsingJobRepository;
import com.aldatix.service.AuditService;
import com.aldatix.service.ChainOfCustodyService;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.HashService;
import com.aldatix.service.OriginalEvidencePolicy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Aggregates parsed feature-phone artifacts into an examiner report.
 *
 * <ul>
 *   <li>It reports artifact records previously parsed for the registration
 *       (category {@code feature-phone-device-info} and/or
 *       {@code feature-phone-contacts}), plus counts of other categories and the
 *       feature-phone parsing-job history.
 *   <li>It persists the report to
 *       {@code .../derived/featurephone/feature-phone-report-*.json} beside a
 *       sibling {@code .sha256} sidecar.
 *   <li>It logs chain of custody and an audit row only when a report is
 *       produced.
 * </ul>
 *
 * <p>Device identification is taken verbatim from the
 * {@code catalogClassification} and {@code catalogProfiles} fields of the
 * device-info records; this service never invents a device model.
 */
@Service
public class FeaturePhoneReportService {

    /** Method code logged to chain of custody and audit for report generation. */
    public static final String METHOD_CODE = "FEATURE_PHONE_REPORT";

    /**
     * Keys looked up in the grouped counts; addOtherCategories excludes exactly these two, so
     * every remaining category lands in otherCategories.
     */
    static final String DEVICE_INFO_CATEGORY = "feature-phone-device-info";
    static final String CONTACTS_CATEGORY = "feature-phone-contacts";

    /** Max contact sample rows quoted into the report body. */
    static final int MAX_SAMPLE_ROWS = 25;
    /** Read cap for contact records when summarizing sources. */
    static final int MAX_CONTACTS_READ = 10_000;
    /** Read cap for device-info records. */
    static final int MAX_DEVICE_INFO_READ = 50;
    /** Per-job warnings quoted into the report; extra warnings produce a limitation note. */
    static final int MAX_WARNINGS_PER_JOB = 50;
    /** Parsing jobs listed in the history section; extra jobs produce a limitation note. */
    static final int MAX_JOBS = 100;

    private final InvestigationEvidenceRepository registrationRepository;
    private final ArtifactRecordRepository recordRepository;
    private final ParsingJobRepository jobRepository;
    private final EvidenceStorageService storageService;
    private final HashService hashService;
    private final ChainOfCustodyService custodyService;
    private final AuditService auditService;
    /**
     * Used both to read record payloads and job warnings and to write the report JSON.
     */
    private final ObjectMapper objectMapper;

    public FeaturePhoneReportService(InvestigationEvidenceRepository registrationRepository,
                                     ArtifactRecordRepository recordRepository,
                                     ParsingJobRepository jobRepository,
                                     EvidenceStorageService storageService,
                                     HashService hashService,
                                     ChainOfCustodyService custodyService,
                                     AuditService auditService,
                                     ObjectMapper objectMapper) {
        this.registrationRepository = registrationRepository;
        this.recordRepository = recordRepository;
        this.jobRepository = jobRepository;
        this.storageService = storageService;
        this.hashService = hashService;
        this.custodyService = custodyService;
        this.auditService = auditService;
        this.objectMapper = objectMapper;
    }

    /**
     * Build the report, persist it and record chain of custody + audit. A request
     * that would report nothing (no feature-phone artifacts for the registration)
     * is rejected instead; it produces no JSON file, no custody row and no audit row.
     */
    @Transactional
    public FeaturePhoneReportDtos.Report analyze(Long registrationId) throws Exception {
        // Checked before the lookup, so a null id fails with a clear message instead of reaching
        // the repository.
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));
        // Supplies the case and evidence numbers used for the report header and for the storage
        // path in persistReport.
        Evidence evidence = registration.getEvidenceEntity();

        // A LinkedHashMap keeps the order returned by the grouped count query, so otherCategories
        // follows that order; a repeated category key would keep only its last count.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (var row : recordRepository.countByRegistrationGrouped(registrationId)) {
            counts.put(row.getCategory(), row.getRecordCount());
        }
        // A missing category counts as zero; for example counts {feature-phone-contacts=12,
        // other=3} gives deviceCount 0 and contactsCount 12, which passes the check below.
        long deviceCount = counts.getOrDefault(DEVICE_INFO_CATEGORY, 0L);
        long contactsCount = counts.getOrDefault(CONTACTS_CATEGORY, 0L);
        // The rejection happens before any report is built, so an empty request leaves nothing on
        // disk and logs nothing.
        if (deviceCount == 0 && contactsCount == 0) {
            throw new IllegalArgumentException("No feature-phone artifacts are parsed for registration "
                    + registrationId + "; run the feature-phone-device-info and/or feature-phone-contact-csv parsers first. Nothing was reported.");
        }

        FeaturePhoneReportDtos.Report report = new FeaturePhoneReportDtos.Report();
        // Generation time in UTC ISO-8601; persistReport reads the clock again for the file name,
        // so the two can differ slightly.
        report.setGeneratedAtUtc(OffsetDateTime.now(ZoneOffset.UTC).toString());
        report.setToolVersion("0.1.0");
        report.setRegistrationId(registrationId);
        report.setEvidenceId(evidence.getEvidenceId());
        report.setCaseNumber(evidence.getCaseEntity().getCaseNumber());
        report.setEvidenceNumber(evidence.getEvidenceNumber());

        // Order matters: each builder appends to the shared gaps and limitations lists, so entries
        // appear in this call order with the fixed honesty notes last; persistReport must follow
        // them all because it serializes the finished report.
        addDeviceCaptures(registrationId, deviceCount, report);
        addContacts(registrationId, contactsCount, report);
        addOtherCategories(counts, report);
        addJobs(registrationId, report);
        addIntegrity(registration, evidence, report);
        addHonestyNotes(deviceCount, contactsCount, report);

        persistReport(evidence, report);
        return report;
    }

    private void addDeviceCaptures(Long registrationId, long deviceCount,
                                   FeaturePhoneReportDtos.Report report) {
        // Because analyze rejects the request when both counts are zero, this branch only runs
        // when contact records exist.
        if (deviceCount == 0) {
            report.getGaps().add(
                    "No feature-phone device-info record is parsed for this registration; device identification and properties are absent from this report.");
            return;
        }
        // Only the first page of up to MAX_DEVICE_INFO_READ records is read, ordered by ascending
        // record id, so repeated runs pick the same captures.
        Pageable read = PageRequest.of(0, MAX_DEVICE_INFO_READ);
        List<ArtifactRecord> rows = recordRepository
                .findByRegistration_RegistrationIdAndCategoryOrderByRecordIdAsc(registrationId, DEVICE_INFO_CATEGORY, read)
                .getContent();
        for (ArtifactRecord record : rows) {
            // An unreadable payload returns null after parseRecordJson has added a limitation, so
            // deviceInfo can hold fewer captures than rows read.
            Map<String, Object> data = parseRecordJson(report, record, "device-info");
            if (data == null) {
                continue;
            }
            FeaturePhoneReportDtos.DeviceCapture capture = new FeaturePhoneReportDtos.DeviceCapture();
            capture.setRecordId(record.getRecordId());
            capture.setLocator(record.getLocator());
            capture.setSourcePath(sourcePath(record));
            capture.setConfidence(record.getConfidence());
            Object cls = data.get("catalogClassification");
            // A non-string classification is stored as its text form; a missing key stays null,
            // and the gap pass below then adds no note for that capture.
            capture.setCatalogClassification(cls == null ? null : String.valueOf(cls));
            Object profiles = data.get("catalogProfiles");
            // Profiles are read only from a JSON array and each element is turned into text, so a
            // null element becomes the string "null"; any other shape leaves the list empty.
            if (profiles instanceof List<?> list) {
                for (Object id : list) {
                    capture.getCatalogProfiles().add(String.valueOf(id));
                }
            }
            // stringMap returns an empty map when the value is not a JSON object.
            capture.setHeader(stringMap(data.get("header")));
            capture.setProperties(stringMap(data.get("properties")));
            Object count = data.get("propertyCount");
            // Jackson maps JSON numbers to boxed numbers, and intValue truncates, so 12.7 becomes
            // 12; a non-numeric value gives null.
            capture.setPropertyCount(count instanceof Number n ? n.intValue() : null);
            report.getDeviceInfo().add(capture);
        }
        // For example, deviceCount 60 reads 50 records and adds this gap; the note compares
        // against the stored count, not the readable captures.
        if (deviceCount > MAX_DEVICE_INFO_READ) {
            report.getGaps().add("Device-info records exceed the read cap ("
                    + MAX_DEVICE_INFO_READ + "); only the first " + MAX_DEVICE_INFO_READ + " are included.");
        }
        // A second pass over the captures kept: a capture whose classification is present and not
        // exactly "MATCHED" (case-sensitive) gets a gap, and an absent classification gets none.
        for (FeaturePhoneReportDtos.DeviceCapture capture : report.getDeviceInfo()) {
            if (capture.getCatalogClassification() != null
                    && !"MATCHED".equals(capture.getCatalogClassification())) {
                report.getGaps().add("Capture " + capture.getRecordId()
                        + " carries catalog classification " + capture.getCatalogClassification()
                        + " - no confirmed device model is claimed.");
            }
        }
    }

    private void addContacts(Long registrationId, long contactsCount,
                             FeaturePhoneReportDtos.Report report) {
        // Reached only when device-info records exist, because analyze rejects the case where both
        // counts are zero.
        if (contactsCount == 0) {
            report.getGaps().add(
                    "No feature-phone contact records are parsed for this registration; the contacts section is empty.");
            return;
        }
        FeaturePhoneReportDtos.ContactSection section = new FeaturePhoneReportDtos.ContactSection();
        // totalRecords is the stored count, so it also includes records beyond the read cap and
        // records whose payload cannot be read.
        section.setTotalRecords(contactsCount);
        section.setSampleRowCap(MAX_SAMPLE_ROWS);
        Pageable read = PageRequest.of(0, MAX_CONTACTS_READ);
        List<ArtifactRecord> rows = recordRepository
                .findByRegistration_RegistrationIdAndCategoryOrderByRecordIdAsc(registrationId, CONTACTS_CATEGORY, read)
                .getContent();
        // The set removes repeated column labels and keeps them in first-seen order.
        Set<String> columns = new LinkedHashSet<>();
        long unlinkedRows = 0;
        for (ArtifactRecord record : rows) {
            Map<String, Object> data = parseRecordJson(report, record, "contact");
            if (data == null) {
                continue;
            }
            String path = sourcePath(record);
            if (path != null) {
                // Counts readable records per source path; for example three records from a.csv
                // and one from b.csv give {a.csv=3, b.csv=1}.
                section.getSourceCounts().merge(path, 1L, Long::sum);
            } else {
                unlinkedRows++;
            }
            Object numberColumns = data.get("numberColumns");
            // A string value is kept whole as one entry and is not split; a list adds each
            // non-blank label; any other type is ignored.
            if (numberColumns instanceof String joined && !joined.isBlank()) {
                columns.add(joined);
            } else if (numberColumns instanceof List<?> list) {
                for (Object label : list) {
                    if (label != null && !String.valueOf(label).isBlank()) {
                        columns.add(String.valueOf(label));
                    }
                }
            }
            // Samples are the first MAX_SAMPLE_ROWS readable records in record-id order;
            // unreadable records do not use up a slot.
            if (section.getSampleRows().size() < MAX_SAMPLE_ROWS) {
                FeaturePhoneReportDtos.ContactSampleRow sample = new FeaturePhoneReportDtos.ContactSampleRow();
                sample.setRecordId(record.getRecordId());
                sample.setLocator(record.getLocator());
                sample.setSourcePath(path);
                Object name = data.get("name");
                sample.setName(name == null ? null : String.valueOf(name));
                if (data.get("numbers") instanceof List<?> numbers) {
                    for (Object n : numbers) {
                        // Null numbers stay as null entries here, unlike profile ids, which become
                        // the text "null".
                        sample.getNumbers().add(n == null ? null : String.valueOf(n));
                    }
                }
                section.getSampleRows().add(sample);
            }
        }
        section.setNumberColumnsObserved(new ArrayList<>(columns));
        report.setContacts(section);
        // Unlinked rows are counted only among readable records.
        if (unlinkedRows > 0) {
            report.getLimitations().add(unlinkedRows
                    + " contact record(s) have no linked source file; they count in totalRecords but not in the per-source breakdown.");
        }
        // This note is added whenever contacts exist, even when contactsCount is at or below the
        // sample cap.
        report.getLimitations().add("Contact rows are capped in this report at "
                + MAX_SAMPLE_ROWS + " sample rows of " + contactsCount
                + "; the full set stays in the Artifact Evidence Viewer.");
        if (contactsCount > MAX_CONTACTS_READ) {
            report.getLimitations().add("Contact records exceed the read cap ("
                    + MAX_CONTACTS_READ + "); source counts reflect the first " + MAX_CONTACTS_READ + " records only.");
        }
        // For example contactsCount 10,050 reads 10,000 rows, so both this note and the read-cap
        // note above are added; fewer rows than the count also trigger it without passing the cap.
        if (rows.size() < contactsCount) {
            report.getLimitations().add("Contact counts are per-source aggregates over "
                    + contactsCount + " stored records; rows deleted from storage since parsing"
                    + " reduce the per-source breakdown.");
        }
    }

    private void addOtherCategories(Map<String, Long> counts,
                                    FeaturePhoneReportDtos.Report report) {
        // Copies every category except the two feature-phone ones, keeping the order of the counts
        // map.
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            if (!DEVICE_INFO_CATEGORY.equals(entry.getKey())
                    && !CONTACTS_CATEGORY.equals(entry.getKey())) {
                report.getOtherCategories().put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void addJobs(Long registrationId, FeaturePhoneReportDtos.Report report) {
        // Jobs from every parser, newest first by descending job id; the feature-phone filter is
        // applied inside the loop.
        List<ParsingJob> jobs = jobRepository
                .findByRegistration_RegistrationIdOrderByJobIdDesc(registrationId);
        for (ParsingJob job : jobs) {
            // The cap is checked before the parser filter, so once 100 summaries are listed, the
            // next job of any parser adds this note and ends the loop.
            if (report.getJobs().size() >= MAX_JOBS) {
                report.getLimitations().add("Parsing-job history exceeds the quote cap ("
                        + MAX_JOBS + "); only the newest feature-phone jobs are listed.");
                break;
            }
            // Only parsers whose id starts with "feature-phone-" are summarized; a null parser id
            // is skipped.
            if (job.getParserId() == null || !job.getParserId().startsWith("feature-phone-")) {
                continue;
            }
            FeaturePhoneReportDtos.JobSummary summary = new FeaturePhoneReportDtos.JobSummary();
            summary.setJobId(job.getJobId());
            summary.setParserId(job.getParserId());
            summary.setParserVersion(job.getParserVersion());
            summary.setStatus(job.getStatus());
            summary.setFilesAttempted(job.getFilesAttempted());
            summary.setFilesSucceeded(job.getFilesSucceeded());
            summary.setFilesFailed(job.getFilesFailed());
            summary.setRecordsProduced(job.getRecordsProduced());
            summary.setError(job.getError());
            // The stored warnings must be a JSON array of strings; a null or blank value leaves
            // the list empty.
            if (job.getWarningsJson() != null && !job.getWarningsJson().isBlank()) {
                try {
                    List<String> warnings = objectMapper.readValue(job.getWarningsJson(),
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
                    for (String warning : warnings) {
                        // At most MAX_WARNINGS_PER_JOB warnings are quoted; a 51st warning adds
                        // one note for this job and stops the loop.
                        if (summary.getWarnings().size() >= MAX_WARNINGS_PER_JOB) {
                            report.getLimitations().add("Warnings for job " + job.getJobId()
                                    + " exceed the quote cap (" + MAX_WARNINGS_PER_JOB
                                    + "); the full list is in the job history.");
                            break;
                        }
                        summary.getWarnings().add(warning);
                    }
                } catch (Exception e) {
                    // On a parse failure the job is still listed, with a single placeholder
                    // warning that names the exception class.
                    summary.getWarnings().add("<unreadable warnings: " + e.getClass().getSimpleName() + ">");
                }
            }
            report.getJobs().add(summary);
        }
    }

    private void addIntegrity(InvestigationEvidence registration, Evidence evidence,
                              FeaturePhoneReportDtos.Report report) {
        // Values are copied straight from the stored entities; no hash is recomputed here.
        FeaturePhoneReportDtos.Integrity integrity = new FeaturePhoneReportDtos.Integrity();
        integrity.setEvidenceSha256(evidence.getSha256());
        integrity.setEvidenceIntegrityStatus(evidence.getIntegrityStatus());
        integrity.setRegistrationManifestSha256(registration.getManifestSha256());
        integrity.setRegistrationVerificationStatus(registration.getVerificationStatus());
        integrity.setAcquisitionMethod(evidence.getAcquisitionMethod());
        integrity.setOriginalFilename(evidence.getOriginalFilename());
        integrity.setSourceLabel(evidence.getSource());
        report.setIntegrity(integrity);
    }

    private void addHonestyNotes(long deviceCount, long contactsCount,
                                 FeaturePhoneReportDtos.Report report) {
        report.getLimitations().add(
                "Device identification is limited to the catalog classification and profile ids"
                        + " recorded by the device-info capture; this report never claims a device model"
                        + " beyond what the capture recorded.");
        report.getLimitations().add(
                "Feature-phone artifacts covered here are device-info captures and examiner-provided"
                        + " contact CSV backups only; feature-phone SMS, call logs and app data are not"
                        + " parsed by this tool.");
    }

    private void persistReport(Evidence evidence, FeaturePhoneReportDtos.Report report) throws Exception {
        String caseNumber = evidence.getCaseEntity().getCaseNumber();
        String evidenceNumber = evidence.getEvidenceNumber();
        // The returned evidence root anchors the derived/featurephone directory, which is created
        // if it does not exist.
        Path evidenceRoot = storageService.prepareEvidenceLayout(caseNumber, evidenceNumber);
        Path reportDir = evidenceRoot.resolve("derived").resolve("featurephone");
        Files.createDirectories(reportDir);
        // The policy check runs on a placeholder path in the directory before any file name is
        // built, and its return value is ignored; the path actually written comes from the second
        // call below.
        OriginalEvidencePolicy.requireDerivedOutput(evidenceRoot, reportDir.resolve("probe"));

        // LocalDateTime text has its colons and dot replaced, so the time part 12:05:30.123
        // becomes 12-05-30-123; when seconds and nanos are zero the text is shorter, and an
        // identical stamp with the same evidence number would overwrite an earlier file.
        String stamp = OffsetDateTime.now(ZoneOffset.UTC)
                .toLocalDateTime()
                .toString()
                .replace(":", "-")
                .replace(".", "-");
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore;
        // for example "E 01/A" becomes "E_01_A".
        String safeEvidence = evidenceNumber.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = "feature-phone-report-" + safeEvidence + "-" + stamp + ".json";
        Path reportPath = OriginalEvidencePolicy.requireDerivedOutput(evidenceRoot,
                reportDir.resolve(fileName));
        // First pass: the file is written without path or hash so it can be hashed; a file cannot
        // contain its own hash.
        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);
        Files.writeString(reportPath, json, StandardCharsets.UTF_8);

        String reportHash = hashService.calculateSha256(reportPath);
        // The sidecar uses "<hash>  <name>" with two spaces, the layout that sha256sum -c reads.
        Files.writeString(reportPath.resolveSibling(fileName + ".sha256"),
                reportHash + "  " + fileName + "\n", StandardCharsets.UTF_8);

        // The rewritten JSON embeds the first-pass hash, so the reportSha256 stored in the file
        // differs from the hash of the file itself.
        report.setReportPath(reportPath.toString());
        report.setReportSha256(reportHash);
        String finalJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);
        Files.writeString(reportPath, finalJson, StandardCharsets.UTF_8);
        // The final hash covers the rewritten file, and the sidecar is overwritten with it.
        String finalHash = hashService.calculateSha256(reportPath);
        Files.writeString(reportPath.resolveSibling(fileName + ".sha256"),
                finalHash + "  " + fileName + "\n", StandardCharsets.UTF_8);
        // The returned report carries the final hash, while the JSON on disk still holds the
        // first-pass hash.
        report.setReportSha256(finalHash);

        // Logged only after both files are written; the source falls back to "registration:<id>"
        // when the evidence source is null or blank; contacts use the stored total, while
        // device-info uses the number of captures kept.
        custodyService.logEvent(
                evidence,
                evidence.getCaseEntity(),
                METHOD_CODE,
                evidence.getSource() == null || evidence.getSource().isBlank()
                        ? "registration:" + report.getRegistrationId()
                        : evidence.getSource(),
                reportPath.toString(),
                finalHash,
                "SUCCESS",
                METHOD_CODE + " over registration " + report.getRegistrationId()
                        + " (" + report.getDeviceInfo().size() + " device-info captures, "
                        + (report.getContacts() == null ? 0 : report.getContacts().getTotalRecords())
                        + " contact records, " + report.getJobs().size() + " parsing jobs). Report SHA-256 "
                        + finalHash + ".");
        // Every detail value is passed through String.valueOf so the audit map holds strings only.
        auditService.record(
                METHOD_CODE,
                "Evidence",
                evidence.getEvidenceId(),
                Map.of(
                        "registrationId", String.valueOf(report.getRegistrationId()),
                        "deviceInfoRecords", String.valueOf(report.getDeviceInfo().size()),
                        "contactRecords", String.valueOf(report.getContacts() == null ? 0 : report.getContacts().getTotalRecords()),
                        "jobs", String.valueOf(report.getJobs().size()),
                        "reportHash", finalHash,
                        "toolVersion", String.valueOf(report.getToolVersion())));
    }

    /**
     * Any failure, including a null payload or valid JSON that is not an object, adds a limitation
     * and returns null so callers skip the record; a payload of literal JSON null returns null
     * without adding a note.
     */
    private Map<String, Object> parseRecordJson(FeaturePhoneReportDtos.Report report,
                                                ArtifactRecord record, String label) {
        try {
            return objectMapper.readValue(record.getRecordJson(), Map.class);
        } catch (Exception e) {
            report.getLimitations().add("Record " + record.getRecordId() + " ("
                    + label + ") has an unreadable payload and is omitted: "
                    + e.getClass().getSimpleName());
            return null;
        }
    }

    private String sourcePath(ArtifactRecord record) {
        // A record with no linked source file gives null, which addContacts counts as unlinked.
        return record.getSourceFile() == null ? null : record.getSourceFile().getRelPath();
    }

    /**
     * Keys and non-null values are turned into text, so a nested object becomes its toString form;
     * null values are kept; any input that is not a map gives an empty map, never null.
     */
    private Map<String, String> stringMap(Object raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(String.valueOf(entry.getKey()),
                        entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return out;
    }
}
