package com.aldatix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.domain.DiscoveredFile;
import com.aldatix.domain.Evidence;
import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.domain.ParsingJob;
import com.aldatix.dto.ArtifactRecordDto;
import com.aldatix.dto.CategoryCountDto;
import com.aldatix.dto.ParsingJobDto;
import com.aldatix.parsers.ArtifactParser;
import com.aldatix.parsers.DiscoveredFileInfo;
import com.aldatix.parsers.ParseContext;
import com.aldatix.parsers.ParseResult;
import com.aldatix.parsers.ParsedArtifact;
import com.aldatix.parsers.ParserRegistry;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.DiscoveredFileRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;
import com.aldatix.repository.ParsingJobRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs one parser over one registered evidence record and persists what it
 * finds, together with its warnings and any error.
 *
 * <p>Parsed output is stored as additional rows in a separate table; the
 * evidence itself is only read. Each job is recorded against the parser id
 * and version that produced it.
 */
@Service
@Transactional
public class ParsingJobService {

    private final InvestigationEvidenceRepository registrationRepository;
    private final DiscoveredFileRepository fileRepository;
    private final ParsingJobRepository jobRepository;
    private final ArtifactRecordRepository recordRepository;
    private final ParserRegistry registry;
    private final ChainOfCustodyService chainOfCustodyService;
    private final ObjectMapper objectMapper;

    public ParsingJobService(InvestigationEvidenceRepository registrationRepository,
                             DiscoveredFileRepository fileRepository,
                             ParsingJobRepository jobRepository,
                             ArtifactRecordRepository recordRepository,
                             ParserRegistry registry,
                             ChainOfCustodyService chainOfCustodyService,
                             ObjectMapper objectMapper) {
        this.registrationRepository = registrationRepository;
        this.fileRepository = fileRepository;
        this.jobRepository = jobRepository;
        this.recordRepository = recordRepository;
        this.registry = registry;
        this.chainOfCustodyService = chainOfCustodyService;
        this.objectMapper = objectMapper;
    }

    /**
     * Run one parser over one registration.
     *
     * <p>The job row is written first, in {@code RUNNING}, and updated at the
     * end.
     */
    public ParsingJobDto runJob(Long registrationId, String parserId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId));
        // Resolve the parser before the job row is created.
        ArtifactParser parser = registry.require(parserId);

        Evidence evidence = registration.getEvidenceEntity();
        // The job row is saved in RUNNING before any parsing. Because the class is @Transactional,
        // a RuntimeException thrown later in this call rolls this row back along with everything
        // else written in the call.
        ParsingJob job = jobRepository.save(ParsingJob.builder()
                .registration(registration)
                .parserId(parser.parserId())
                .parserVersion(parser.version())
                .status("RUNNING")
                .startedAt(OffsetDateTime.now(ZoneOffset.UTC))
                .build());

        // A null root, or one that no longer exists on disk, ends as a COMPLETED job with no
        // records and zero counts. The warning quotes the evidence's integrity status so the
        // reason is visible.
        Path root = StoredArtefactResolver.resolve(evidence);
        if (root == null || !Files.exists(root)) {
            // Nothing to parse is recorded as a completed job with a warning.
            return finish(job, registration, evidence, "COMPLETED",
                    new ParseResult(List.of(),
                            List.of("No stored artefact to parse; the evidence record reports "
                                    + evidence.getIntegrityStatus() + "."),
                            0, 0, 0),
                    null);
        }

        // Paths are kept with '/' and rebuilt with the platform separator under the stored root.
        // On Windows, "logs/a.txt" becomes root\logs\a.txt. A root that is one file is that
        // file. Files reach the parser in relPath order.
        List<DiscoveredFileInfo> files = fileRepository
                .findByRegistration_RegistrationIdOrderByRelPathAsc(registrationId)
                .stream()
                .map(row -> new DiscoveredFileInfo(
                        row.getFileId(),
                        row.getRelPath(),
                        Files.isRegularFile(root) ? root
                                : root.resolve(row.getRelPath().replace('/', File.separatorChar)),
                        row.getFileSize(),
                        row.getMagicType()))
                .toList();

        ParseResult result;
        try {
            // Any Exception from the parser, runtime ones included, is caught here. That leaves a
            // FAILED job with no records and zero file counts.
            result = parser.parse(new ParseContext(registrationId, root, files));
        } catch (Exception e) {
            // A throwing parser still ends with a recorded FAILED job.
            String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return finish(job, registration, evidence, "FAILED",
                    new ParseResult(List.of(), List.of(), 0, 0, 0), error);
        }

        return finish(job, registration, evidence, "COMPLETED", result, null);
    }

    /**
     * Run a parser over files supplied by the caller rather than the
     * registration's discovered files.
     *
     * <p>The files are not persisted as {@code discovered_file} rows. A note
     * naming the source is added to the job's warnings.
     *
     * @param registrationId the registration the derived data belongs to
     * @param parser         already resolved parser
     * @param files          derived files to parse; may be null or empty
     * @param preamble       caller's warnings placed ahead of the run's own
     * @param sourceLabel    name of the source the files came from
     */
    public ParsingJobDto runJobOnFiles(Long registrationId, ArtifactParser parser,
                                       List<DiscoveredFileInfo> files, List<String> preamble,
                                       String sourceLabel) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId));
        Evidence evidence = registration.getEvidenceEntity();

        ParsingJob job = jobRepository.save(ParsingJob.builder()
                .registration(registration)
                .parserId(parser.parserId())
                .parserVersion(parser.version())
                .status("RUNNING")
                .startedAt(OffsetDateTime.now(ZoneOffset.UTC))
                .build());

        // Null becomes an empty list. A null element inside the list makes List.copyOf throw
        // before the job can be finished.
        List<DiscoveredFileInfo> inputs = files == null ? List.of() : List.copyOf(files);
        ParseResult result;
        try {
            // The resolver runs inside the try here, so a failure to resolve ends as a FAILED job.
            // A null root is handed to the parser as is, with no existence check as in runJob.
            Path root = StoredArtefactResolver.resolve(evidence);
            result = parser.parse(new ParseContext(registrationId, root, inputs));
        } catch (Exception e) {
            String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return finish(job, registration, evidence, "FAILED",
                    new ParseResult(List.of(), List.of(), 0, 0, 0), error);
        }

        // Warnings are ordered: the caller's preamble first, then the source note, then the
        // parser's own warnings. A failed run gets none of these.
        List<String> notes = new ArrayList<>();
        if (preamble != null) {
            notes.addAll(preamble);
        }
        notes.add("Parsed " + inputs.size() + " derived file(s) from " + sourceLabel
                + "; original archive untouched.");
        notes.addAll(result.warnings());

        // File counts come from the parser's result, not from inputs.size(). The two can differ
        // when the parser skips or expands files.
        ParseResult combined = new ParseResult(result.records(), List.copyOf(notes),
                result.filesAttempted(), result.filesSucceeded(), result.filesFailed());
        return finish(job, registration, evidence, "COMPLETED", combined, null);
    }

    /** Persist the produced records, close the job out, and record it in custody. */
    private ParsingJobDto finish(ParsingJob job, InvestigationEvidence registration,
                                 Evidence evidence, String status, ParseResult result, String error) {
        // Records are written before the job is closed, so a job marked COMPLETED already has its
        // rows saved.
        List<ArtifactRecord> rows = new ArrayList<>();
        for (ParsedArtifact record : result.records()) {
            String json;
            try {
                // The IllegalStateException below is a RuntimeException. Under @Transactional it
                // rolls back the whole call, including the RUNNING job row and any custody event
                // not yet written.
                json = objectMapper.writeValueAsString(record.data());
            } catch (JsonProcessingException e) {
                // Data Jackson cannot write is a parser fault; fail rather than
                // store a placeholder row.
                throw new IllegalStateException(
                        "Parser emitted unserializable data: " + e.getMessage());
            }
            // A source id that no longer resolves stores the record with a null source file rather
            // than dropping it. This costs one lookup per record.
            DiscoveredFile source = null;
            if (record.sourceFileId() != null) {
                source = fileRepository.findById(record.sourceFileId()).orElse(null);
            }
            rows.add(ArtifactRecord.builder()
                    .job(job)
                    .registration(registration)
                    .category(record.category())
                    .recordJson(json)
                    .sourceFile(source)
                    .locator(record.locator())
                    .confidence(record.confidence())
                    .build());
        }
        recordRepository.saveAll(rows);

        String warningsJson = null;
        try {
            warningsJson = objectMapper.writeValueAsString(result.warnings());
        } catch (JsonProcessingException e) {
            // Losing the warnings must not lose the records above, so degrade
            // rather than throw.
            warningsJson = "[\"warning serialization failed\"]";
        }

        job.setStatus(status);
        job.setFilesAttempted(result.filesAttempted());
        job.setFilesSucceeded(result.filesSucceeded());
        job.setFilesFailed(result.filesFailed());
        // This is the number of rows actually built, which always equals result.records().size().
        job.setRecordsProduced(rows.size());
        job.setError(error);
        job.setWarningsJson(warningsJson);
        job.setFinishedAt(OffsetDateTime.now(ZoneOffset.UTC));
        ParsingJob saved = jobRepository.save(job);

        // Custody records that parsing happened, against what, by which parser.
        chainOfCustodyService.logEvent(evidence, evidence.getCaseEntity(),
                "COMPLETED".equals(status) ? "PARSING_JOB_COMPLETED" : "PARSING_JOB_FAILED",
                "evidence:" + evidence.getEvidenceNumber(),
                null, null, status,
                "Parser " + job.getParserId() + " v" + job.getParserVersion()
                        + ": " + result.filesSucceeded() + " file(s) parsed, "
                        + result.filesFailed() + " failed, " + rows.size()
                        + " record(s)." + (error == null ? "" : " Error: " + error));

        // The in-memory warnings are returned, not a re-read of warningsJson. This caller sees the
        // real warnings even when serialisation fell back to the placeholder.
        return toDto(saved, result.warnings());
    }

    /** All runs for one registration, newest first — including failed ones. */
    @Transactional(readOnly = true)
    public List<ParsingJobDto> listJobs(Long registrationId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (!registrationRepository.existsById(registrationId)) {
            throw new IllegalArgumentException("Registration not found: " + registrationId);
        }
        return jobRepository.findByRegistration_RegistrationIdOrderByJobIdDesc(registrationId)
                .stream()
                .map(job -> toDto(job, readWarnings(job)))
                .toList();
    }

    @Transactional(readOnly = true)
    public ParsingJobDto getJob(Long jobId) {
        ParsingJob job = jobRepository.findById(jobId)
                .orElseThrow(() -> new IllegalArgumentException("Job not found: " + jobId));
        return toDto(job, readWarnings(job));
    }

    /**
     * Records produced by a registration, optionally narrowed to one category.
     * Paginated; the limit is clamped to 1..1000.
     */
    @Transactional(readOnly = true)
    public List<ArtifactRecordDto> listArtifacts(Long registrationId, String category,
                                                 int limit, int offset) {
        return listArtifacts(registrationId, category, limit, offset, null, false);
    }

    /**
     * Records filtered additionally by tags.
     *
     * <p>{@code tagIds} keeps tagged records; {@code untaggedOnly} keeps records
     * carrying none. If both are supplied the untagged rule wins. The tag filter
     * is applied only together with a category.
     */
    @Transactional(readOnly = true)
    public List<ArtifactRecordDto> listArtifacts(Long registrationId, String category,
                                                 int limit, int offset,
                                                 List<Long> tagIds, boolean untaggedOnly) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (!registrationRepository.existsById(registrationId)) {
            throw new IllegalArgumentException("Registration not found: " + registrationId);
        }
        // The limit is clamped to 1..1000 and a negative offset to 0. The offset becomes a page
        // number by integer division, so it rounds down to a page boundary: limit 50, offset 120
        // gives page 2, which is rows 100..149.
        int safeLimit = Math.min(Math.max(limit, 1), 1000);
        int safeOffset = Math.max(offset, 0);
        PageRequest page = PageRequest.of(safeOffset / safeLimit, safeLimit);

        boolean filtered = (tagIds != null && !tagIds.isEmpty()) || untaggedOnly;
        // A blank category counts as no category. Any other value is trimmed before matching.
        String cat = category == null || category.isBlank() ? null : category.trim();

        Page<ArtifactRecord> records;
        if (filtered && cat != null) {
            records = untaggedOnly
                    ? recordRepository.findUntaggedPage(registrationId, cat, page)
                    : recordRepository.findTaggedPage(registrationId, cat, tagIds, page);
        } else if (cat == null) {
            records = recordRepository.findByRegistration_RegistrationIdOrderByRecordIdAsc(registrationId, page);
        } else {
            records = recordRepository.findByRegistration_RegistrationIdAndCategoryOrderByRecordIdAsc(registrationId, cat, page);
        }

        // One stored record that cannot be read fails the whole page, not just that row.
        return records.map(r -> {
            Map<String, Object> data;
            try {
                data = objectMapper.readValue(r.getRecordJson(), new TypeReference<>() {});
            } catch (JsonProcessingException e) {
                // Say so rather than render a blank row.
                throw new IllegalStateException(
                        "Stored artifact record is corrupt: " + e.getMessage());
            }
            return ArtifactRecordDto.builder()
                    .recordId(r.getRecordId())
                    .jobId(r.getJob().getJobId())
                    .registrationId(registrationId)
                    .parserId(r.getJob().getParserId())
                    .parserVersion(r.getJob().getParserVersion())
                    .category(r.getCategory())
                    .data(data)
                    .sourceFileId(r.getSourceFile() == null ? null : r.getSourceFile().getFileId())
                    .sourceRelPath(r.getSourceFile() == null ? null : r.getSourceFile().getRelPath())
                    .locator(r.getLocator())
                    .confidence(r.getConfidence())
                    .build();
        }).toList();
    }

    /**
     * Per-category record counts for one registration.
     *
     * <p>The registration must belong to the given case; otherwise the request
     * is rejected.
     */
    @Transactional(readOnly = true)
    public List<CategoryCountDto> counts(Long registrationId, Long caseId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (caseId == null) {
            throw new IllegalArgumentException("caseId is required");
        }
        // A missing registration and one in another case give the same message, so the caller
        // cannot tell the two apart.
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "No artifact counts for registration " + registrationId
                                + " in case " + caseId));
        if (!caseId.equals(registration.getEvidenceEntity().getCaseEntity().getCaseId())) {
            throw new IllegalArgumentException(
                    "No artifact counts for registration " + registrationId
                            + " in case " + caseId);
        }
        // Counts cover every record of the registration; no paging or tag filter applies.
        return recordRepository.countByRegistrationGrouped(registrationId).stream()
                .map(row -> new CategoryCountDto(row.getCategory(), row.getRecordCount()))
                .toList();
    }

    /**
     * A null, blank or unreadable warnings column reads as an empty list, so job listings never
     * fail on it. Stored records, by contrast, throw when corrupt.
     */
    private List<String> readWarnings(ParsingJob job) {
        if (job.getWarningsJson() == null || job.getWarningsJson().isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readValue(job.getWarningsJson(), new TypeReference<>() {});
        } catch (JsonProcessingException e) {
            return List.of();
        }
    }

    /**
     * Timestamps are rendered with OffsetDateTime.toString. A job still RUNNING has a null
     * finishedAt.
     */
    private ParsingJobDto toDto(ParsingJob job, List<String> warnings) {
        return ParsingJobDto.builder()
                .jobId(job.getJobId())
                .registrationId(job.getRegistration().getRegistrationId())
                .parserId(job.getParserId())
                .parserVersion(job.getParserVersion())
                .status(job.getStatus())
                .filesAttempted(job.getFilesAttempted())
                .filesSucceeded(job.getFilesSucceeded())
                .filesFailed(job.getFilesFailed())
                .recordsProduced(job.getRecordsProduced())
                .error(job.getError())
                .warnings(warnings)
                .startedAt(job.getStartedAt() == null ? null : job.getStartedAt().toString())
                .finishedAt(job.getFinishedAt() == null ? null : job.getFinishedAt().toString())
                .build();
    }
}
