/*
 * Builds timeline runs from parsed artifact records and serves them back. runTimeline resolves
 * which extractors to run and saves a RUNNING run row. For each extractor it pages that source's
 * records by category, hands each page to the extractor, and passes the candidates to
 * recordCandidates, which saves events and updates the shared run entity's event count and
 * earliest/latest span. After all sources the run is marked COMPLETED with totals and any warnings
 * serialized as JSON. The read methods load runs and events with clamped row-offset paging and map
 * entities to DTOs, decoding the stored warnings on the way out.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.domain.DiscoveredFile;
import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.domain.TimelineEvent;
import com.aldatix.domain.TimelineRun;
import com.aldatix.dto.TimelineEventCandidate;
import com.aldatix.dto.TimelineEventDto;
import com.aldatix.dto.TimelineRunDto;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;
import com.aldatix.repository.TimelineEventRepository;
import com.aldatix.repository.TimelineRunRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TimelineRunService {

    /** Upper bound on the page size callers may request. */
    private static final int MAX_PAGE = 500;

    /** Records pulled per page while extracting. */
    private static final int EXTRACT_PAGE_SIZE = 500;

    /** Sentinel instant passed to the timeline query alongside the run id. */
    private static final OffsetDateTime UNDATED_SENTINEL =
            OffsetDateTime.parse("9999-12-31T00:00:00Z");

    private final TimelineRunRepository runRepository;
    private final TimelineEventRepository eventRepository;
    private final ArtifactRecordRepository recordRepository;
    private final InvestigationEvidenceRepository registrationRepository;
    private final TimelineExtractorRegistry extractors;
    private final ObjectMapper objectMapper;

    public TimelineRunService(TimelineRunRepository runRepository,
                              TimelineEventRepository eventRepository,
                              ArtifactRecordRepository recordRepository,
                              InvestigationEvidenceRepository registrationRepository,
                              TimelineExtractorRegistry extractors) {
        this.runRepository = runRepository;
        this.eventRepository = eventRepository;
        this.recordRepository = recordRepository;
        this.registrationRepository = registrationRepository;
        this.extractors = extractors;
        // The mapper writes java.time values as ISO text rather than numeric timestamps; here it
        // serializes and parses the list of warning strings.
        this.objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Creates a timeline run and materialises its events. Runs outside a transaction: each
     * repository call commits on its own, so a source whose event save or record query fails rolls
     * back only that call and leaves the rest of the run.
     *
     * @param registrationId the registration to build a timeline for
     * @param requestedSources source ids to limit the run to;
     *        {@code null}/empty runs every extractor available
     * @return the completed run
     */
    public TimelineRunDto runTimeline(Long registrationId, List<String> requestedSources) {
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId));

        // Ids are trimmed and blanks dropped; a list holding only blanks becomes empty rather than
        // null, so resolve runs every extractor while the stored requestedSources becomes an empty
        // string.
        List<String> requested = requestedSources == null || requestedSources.isEmpty()
                ? null
                : requestedSources.stream()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .toList();

        // An unknown id throws here, before the run row is saved, so it leaves no row behind.
        List<TimelineEventExtractor> selected = extractors.resolve(requested);

        // The run is saved first so each event can reference it; it is saved again by every
        // recordCandidates call that writes events, and once more at the end.
        TimelineRun run = runRepository.save(TimelineRun.builder()
                .registration(registration)
                .status("RUNNING")
                .requestedSources(requested == null ? null : String.join(",", requested))
                .startedAt(OffsetDateTime.now())
                .build());

        // Warnings are collected from every source and from caught failures, then stored once when
        // the run finishes.
        List<String> warnings = new ArrayList<>();
        run.setSourcesConsidered(selected.size());

        long recordsScanned = 0;
        long datelessRecords = 0;
        int sourcesExtracted = 0;

        // Extractors run in the order resolve returns, which is registration order.
        for (TimelineEventExtractor extractor : selected) {
            SourceTotals totals;
            try {
                // extractSource mutates run through recordCandidates, so eventsCreated and the
                // event span already include earlier sources before this one starts.
                totals = extractSource(run, registrationId, extractor, warnings);
            } catch (RuntimeException failure) {
                // Isolation: one bad source must not fail the run.
                warnings.add(extractor.sourceId()
                        + ": extraction failed (" + failure.getMessage() + ").");
                // Events already saved for earlier pages of a failing source remain, but that
                // source's scanned and skipped counts never reach the run totals; a null exception
                // message appears as "(null)".
                continue;
            }
            recordsScanned += totals.scanned();
            datelessRecords += totals.skipped();
            // A source counts as extracted when it wrote any event, dated or undated.
            if (totals.written() > 0) {
                sourcesExtracted++;
            }
        }

        run.setSourcesExtracted(sourcesExtracted);
        run.setRecordsScanned(recordsScanned);
        // recordsSkipped holds the number of candidates without an event time, whether or not
        // their record was present.
        run.setRecordsSkipped(datelessRecords);
        run.setStatus("COMPLETED");
        run.setFinishedAt(OffsetDateTime.now());
        // With no warnings the column is left null rather than holding an empty JSON array.
        run.setWarningsJson(warnings.isEmpty() ? null : writeJson(warnings));
        runRepository.save(run);

        return toRunDto(run);
    }

    /**
     * Pages one source's records through {@code EXTRACT_PAGE_SIZE} at a time
     * rather than loading them whole.
     */
    private SourceTotals extractSource(TimelineRun run, Long registrationId,
                                       TimelineEventExtractor extractor,
                                       List<String> warnings) {
        // page is a zero-based page index; the loop always fetches at least once, so an empty
        // category still makes one query and one extract call with an empty list.
        long scanned = 0;
        long dateless = 0;
        long written = 0;
        int page = 0;
        Page<ArtifactRecord> current;
        do {
            current = recordRepository
                    .findByRegistration_RegistrationIdAndCategoryOrderByRecordIdAsc(
                            registrationId, extractor.sourceId(),
                            PageRequest.of(page, EXTRACT_PAGE_SIZE));
            List<TimelineEventCandidate> candidates = extractor.extract(current.getContent());
            scanned += current.getNumberOfElements();
            // Undated counts come from the candidates, not the records, so an extractor returning
            // fewer candidates than records changes the skipped total.
            dateless += countUndated(candidates);
            written += recordCandidates(run, candidates);
            page++;
        } while (current.hasNext());

        // Fires only when records were read yet no event was written at all, which happens when
        // every candidate lacks a record or the extractor returned none; undated events count as
        // written.
        if (written == 0 && scanned > 0) {
            warnings.add(extractor.sourceId() + ": " + scanned
                    + " record(s) read, but none carried a readable timestamp.");
        }
        return new SourceTotals(scanned, dateless, written);
    }

    /**
     * Persists one batch of events and widens the run's event span.
     *
     * @return how many events were written for this batch
     */
    @Transactional
    public int recordCandidates(TimelineRun run, List<TimelineEventCandidate> candidates) {
        // Null or empty input returns before anything is saved, leaving the run untouched.
        if (candidates == null || candidates.isEmpty()) {
            return 0;
        }
        List<TimelineEvent> events = new ArrayList<>(candidates.size());
        for (TimelineEventCandidate candidate : candidates) {
            ArtifactRecord record = candidate.getRecord();
            // Candidates without a record are dropped entirely and are not counted in the return
            // value.
            if (record == null) {
                continue;
            }
            boolean dated = candidate.getEventAt() != null;
            // A dated candidate with a blank precision defaults to MILLIS, an undated one is
            // always NONE whatever it carries, and a blank kind becomes EVENT. Job id, file id and
            // path are copied onto the event; toEventDto falls back to the copied path when the
            // record or its file is missing.
            events.add(TimelineEvent.builder()
                    .run(run)
                    .eventAt(candidate.getEventAt())
                    .timestampPrecision(dated
                            ? orDefault(candidate.getTimestampPrecision(), "MILLIS")
                            : "NONE")
                    .timestampUnit(candidate.getTimestampUnit())
                    .timestampKind(orDefault(candidate.getTimestampKind(), "EVENT"))
                    .timestampBasis(candidate.getTimestampBasis())
                    .timestampRaw(candidate.getTimestampRaw())
                    .eventTimezone(candidate.getEventTimezone())
                    .category(record.getCategory())
                    .artifactRecord(record)
                    .jobId(record.getJob() == null ? null : record.getJob().getJobId())
                    .sourceFileId(record.getSourceFile() == null ? null
                            : record.getSourceFile().getFileId())
                    .sourceRelPath(record.getSourceFile() == null ? null
                            : record.getSourceFile().getRelPath())
                    .locator(record.getLocator())
                    .confidence(record.getConfidence())
                    .summary(candidate.getSummary())
                    .build());
        }
        if (events.isEmpty()) {
            return 0;
        }
        eventRepository.saveAll(events);

        // The span starts from the run's current bounds, so it widens across batches and sources.
        // Example: bounds 10:00–11:00 and a batch at 09:30, none and 11:15 leave 09:30–11:15 and
        // return 3, since undated events still count as written.
        OffsetDateTime earliest = run.getEarliestEventAt();
        OffsetDateTime latest = run.getLatestEventAt();
        int written = 0;
        for (TimelineEvent event : events) {
            written++;
            OffsetDateTime at = event.getEventAt();
            if (at == null) {
                continue; // dateless: no instant to bound the span
            }
            if (earliest == null || at.isBefore(earliest)) {
                earliest = at;
            }
            if (latest == null || at.isAfter(latest)) {
                latest = at;
            }
        }
        // eventsCreated is a running sum across every batch of every source in the run.
        run.setEventsCreated(run.getEventsCreated() + written);
        run.setEarliestEventAt(earliest);
        run.setLatestEventAt(latest);
        runRepository.save(run);
        return written;
    }

    @Transactional(readOnly = true)
    public TimelineRunDto getRun(Long runId) {
        return toRunDto(requireRun(runId));
    }

    /** Lists the registration's runs, newest first. */
    @Transactional(readOnly = true)
    public List<TimelineRunDto> listRuns(Long registrationId, int limit, int offset) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        // Runs come back newest first by run id, one clamped page at a time.
        Page<TimelineRun> page = runRepository
                .findByRegistration_RegistrationIdOrderByRunIdDesc(registrationId,
                        rowsFrom(offset, limit));
        return page.getContent().stream().map(this::toRunDto).toList();
    }

    /**
     * Lists one run's events. The window query is used only when both bounds
     * are given; otherwise the full timeline is listed.
     *
     * @param from lower bound of the window
     * @param to   upper bound of the window
     */
    @Transactional(readOnly = true)
    public List<TimelineEventDto> listEvents(Long runId, int limit, int offset,
                                             OffsetDateTime from, OffsetDateTime to) {
        TimelineRun run = requireRun(runId);
        Pageable page = rowsFrom(offset, limit);
        // The window query runs only when both bounds are present; a single bound is ignored and
        // the full timeline query runs with the sentinel instead.
        Page<TimelineEvent> events = (from == null || to == null)
                ? eventRepository.findForTimeline(run.getRunId(), UNDATED_SENTINEL, page)
                : eventRepository.findInWindow(run.getRunId(), from, to, page);
        return events.getContent().stream().map(this::toEventDto).toList();
    }

    /** Total events for a run. */
    @Transactional(readOnly = true)
    public long countEvents(Long runId) {
        // requireRun runs first, so an unknown id throws instead of returning zero.
        return eventRepository.countByRun_RunId(requireRun(runId).getRunId());
    }

    /** Deletes a run and all of its events. */
    @Transactional
    public void deleteRun(Long runId) {
        TimelineRun run = requireRun(runId);
        // Events are removed before the run they reference, inside one transaction.
        eventRepository.deleteByRun_RunId(run.getRunId());
        runRepository.delete(run);
    }

    private TimelineRun requireRun(Long runId) {
        if (runId == null) {
            throw new IllegalArgumentException("runId is required");
        }
        return runRepository.findById(runId).orElseThrow(() ->
                new IllegalArgumentException("Timeline run not found: " + runId));
    }

    private static long countUndated(List<TimelineEventCandidate> candidates) {
        if (candidates == null) {
            return 0;
        }
        // A null list gives zero; candidates whose record is null still count here even though
        // recordCandidates drops them.
        return candidates.stream().filter(c -> c.getEventAt() == null).count();
    }

    /**
     * Turns an integer limit and offset into a row-offset page, clamped so no
     * caller can turn one page request into an unbounded read.
     */
    private static Pageable rowsFrom(int offset, int limit) {
        // Example: limit 0 gives 100 rows, limit 1000 is capped at 500, and offset -20 is raised
        // to 0.
        int size = limit <= 0 ? 100 : Math.min(limit, MAX_PAGE);
        return RowOffsetPageable.at(Math.max(offset, 0), size);
    }

    private String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            // Any serialization error becomes null, which runTimeline stores the same as having no
            // warnings.
            return null;
        }
    }

    private static String iso(OffsetDateTime value) {
        return value == null ? null : value.toString();
    }

    private TimelineRunDto toRunDto(TimelineRun run) {
        List<String> warnings = new ArrayList<>();
        // Stored JSON that parses but is not an array, such as an object, yields an empty warnings
        // list.
        if (run.getWarningsJson() != null && !run.getWarningsJson().isBlank()) {
            try {
                JsonNode node = objectMapper.readTree(run.getWarningsJson());
                if (node.isArray()) {
                    node.forEach(item -> warnings.add(item.asText()));
                }
            } catch (Exception ignored) {
                // A malformed warnings blob is passed through as a single warning.
                warnings.add(run.getWarningsJson());
            }
        }
        // eventCount comes from a fresh count query each time a run is mapped, separate from the
        // stored eventsCreated counter.
        return TimelineRunDto.builder()
                .runId(run.getRunId())
                .registrationId(run.getRegistration().getRegistrationId())
                .evidenceId(run.getRegistration().getEvidenceEntity().getEvidenceId())
                .status(run.getStatus())
                .requestedSources(run.getRequestedSources())
                .startedAt(iso(run.getStartedAt()))
                .finishedAt(iso(run.getFinishedAt()))
                .sourcesConsidered(run.getSourcesConsidered())
                .sourcesExtracted(run.getSourcesExtracted())
                .recordsScanned(run.getRecordsScanned())
                .eventsCreated(run.getEventsCreated())
                .recordsSkipped(run.getRecordsSkipped())
                .earliestEventAt(iso(run.getEarliestEventAt()))
                .latestEventAt(iso(run.getLatestEventAt()))
                .eventCount(eventRepository.countByRun_RunId(run.getRunId()))
                .warnings(warnings)
                .error(run.getError())
                .build();
    }

    private TimelineEventDto toEventDto(TimelineEvent event) {
        ArtifactRecord record = event.getArtifactRecord();
        // sourceRelPath prefers the linked file's current path and falls back to the path copied
        // onto the event when the record or its file is absent.
        DiscoveredFile file = record == null ? null : record.getSourceFile();
        return TimelineEventDto.builder()
                .eventId(event.getEventId())
                .runId(event.getRun().getRunId())
                .eventAt(iso(event.getEventAt()))
                .timestampPrecision(event.getTimestampPrecision())
                .timestampUnit(event.getTimestampUnit())
                .timestampKind(event.getTimestampKind())
                .timestampBasis(event.getTimestampBasis())
                .timestampRaw(event.getTimestampRaw())
                .eventTimezone(event.getEventTimezone())
                .category(event.getCategory())
                .artifactRecordId(record == null ? null : record.getRecordId())
                .jobId(event.getJobId())
                .parserId(record == null || record.getJob() == null
                        ? null : record.getJob().getParserId())
                .sourceFileId(event.getSourceFileId())
                .sourceRelPath(file == null ? event.getSourceRelPath() : file.getRelPath())
                .locator(event.getLocator())
                .confidence(event.getConfidence())
                .summary(event.getSummary())
                .payloadJson(event.getPayloadJson())
                .build();
    }

    /**
     * Per-source totals: scanned records, candidates without an event time, and events written.
     */
    private record SourceTotals(long scanned, long skipped, long written) {
    }
}
