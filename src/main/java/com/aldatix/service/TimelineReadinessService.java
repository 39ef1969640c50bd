/*
 * Decides whether a registration is ready for a timeline by combining two checks: whether
 * pre-analysis inventoried any files, and whether at least one completed parsing job finished
 * cleanly with records. evaluate gathers counts and contributing parsers from the registration's
 * jobs. excludedRun explains each completed job that was held back. reasons turns the counts into
 * ordered, user-facing blocking messages, and is called only when the result is not eligible. All
 * work is read-only.
 */
package com.aldatix.service;

import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.domain.ParsingJob;
import com.aldatix.dto.TimelineEligibilityDto;
import com.aldatix.repository.DiscoveredFileRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;
import com.aldatix.repository.ParsingJobRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TimelineReadinessService {

    /**
     * Statuses are trimmed and compared against these case-insensitively, so " completed " matches
     * COMPLETED.
     */
    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_RUNNING = "RUNNING";
    private static final String STATUS_FAILED = "FAILED";

    private final InvestigationEvidenceRepository registrationRepository;
    private final DiscoveredFileRepository fileRepository;
    private final ParsingJobRepository jobRepository;

    public TimelineReadinessService(InvestigationEvidenceRepository registrationRepository,
                                    DiscoveredFileRepository fileRepository,
                                    ParsingJobRepository jobRepository) {
        this.registrationRepository = registrationRepository;
        this.fileRepository = fileRepository;
        this.jobRepository = jobRepository;
    }

    /**
     * Evaluates eligibility for a registration.
     *
     * @param registrationId the registration to evaluate
     * @return the eligibility result
     * @throws IllegalArgumentException when the registration does not exist
     */
    @Transactional(readOnly = true)
    public TimelineEligibilityDto evaluate(Long registrationId) {
        // Rejected up front with the same exception type used for a missing registration.
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Registration not found: " + registrationId));

        // Any inventoried file at all counts as completed pre-analysis; zero means the step
        // produced nothing to parse.
        long inventoryFiles = fileRepository.countByRegistration_RegistrationId(registrationId);
        boolean preAnalysisComplete = inventoryFiles > 0;

        // Jobs arrive newest first, so contributors lists parser ids in the order of their newest
        // clean run, and excludedRuns is also newest first.
        List<ParsingJob> jobs = jobRepository
                .findByRegistration_RegistrationIdOrderByJobIdDesc(registrationId);

        int running = 0;
        int failed = 0;
        int completed = 0;
        long availableRecords = 0;
        List<String> contributors = new ArrayList<>();
        List<TimelineEligibilityDto.ExcludedRun> excluded = new ArrayList<>();

        for (ParsingJob job : jobs) {
            // A null status becomes empty and falls through every check, so that job is reflected
            // only in totalJobs.
            String status = job.getStatus() == null ? "" : job.getStatus().trim();
            if (STATUS_RUNNING.equalsIgnoreCase(status)) {
                running++;
                continue;
            }
            if (STATUS_FAILED.equalsIgnoreCase(status)) {
                failed++;
                continue;
            }
            if (!STATUS_COMPLETED.equalsIgnoreCase(status)) {
                // Any other status is treated as not contributing.
                continue;
            }
            // completed counts every COMPLETED job, clean or held back, and feeds the "N
            // completed" figure in reasons.
            completed++;
            // A clean run reported no failed files and produced records.
            if (job.getFilesFailed() == 0 && job.getRecordsProduced() > 0) {
                availableRecords += job.getRecordsProduced();
                // contributors keeps distinct non-null parser ids; a clean job with a null parser
                // id still adds its records to availableRecords but does not by itself make
                // parsingComplete true.
                if (job.getParserId() != null && !contributors.contains(job.getParserId())) {
                    contributors.add(job.getParserId());
                }
            } else {
                excluded.add(excludedRun(job));
            }
        }

        // Eligibility needs both checks; with 12 inventoried files but only held-back jobs,
        // eligible is false and the reasons list is built.
        boolean parsingComplete = !contributors.isEmpty();
        boolean eligible = preAnalysisComplete && parsingComplete;

        return TimelineEligibilityDto.builder()
                .registrationId(registrationId)
                .evidenceId(registration.getEvidenceEntity().getEvidenceId())
                .eligible(eligible)
                .preAnalysisComplete(preAnalysisComplete)
                .inventoryFiles(inventoryFiles)
                .parsingComplete(parsingComplete)
                .totalJobs(jobs.size())
                .runningJobs(running)
                .failedJobs(failed)
                .contributingParsers(contributors)
                .availableRecords(availableRecords)
                .excludedRuns(excluded)
                .blockingReasons(eligible ? List.of()
                        : reasons(preAnalysisComplete, inventoryFiles, parsingComplete,
                                completed, running, failed, excluded))
                .build();
    }

    private TimelineEligibilityDto.ExcludedRun excludedRun(ParsingJob job) {
        String reason;
        // Example: 0 records and 3 failed files gives "reported 3 failed file(s) and produced no
        // records"; 0 records and 0 failures gives "produced no records"; 40 records with 2
        // failures gives "produced 40 records but reported 2 failed file(s)".
        if (job.getRecordsProduced() == 0 && job.getFilesFailed() > 0) {
            reason = "reported " + job.getFilesFailed()
                    + " failed file(s) and produced no records";
        } else if (job.getRecordsProduced() == 0) {
            reason = "produced no records";
        } else {
            reason = "produced " + job.getRecordsProduced()
                    + " records but reported " + job.getFilesFailed() + " failed file(s)";
        }
        return TimelineEligibilityDto.ExcludedRun.builder()
                .jobId(job.getJobId())
                .parserId(job.getParserId())
                .filesAttempted(job.getFilesAttempted())
                .filesSucceeded(job.getFilesSucceeded())
                .filesFailed(job.getFilesFailed())
                .recordsProduced(job.getRecordsProduced())
                .reason(reason)
                .build();
    }

    /**
     * Produces an ordered, actionable list of reasons the workspace is not
     * yet eligible. Running jobs are reported before the general failure
     * message so the user sees the most immediate cause first.
     */
    private List<String> reasons(boolean preAnalysisComplete,
                                 long inventoryFiles,
                                 boolean parsingComplete,
                                 int completed,
                                 int running,
                                 int failed,
                                 List<TimelineEligibilityDto.ExcludedRun> excluded) {
        List<String> reasons = new ArrayList<>();
        if (!preAnalysisComplete) {
            reasons.add("Pre-analysis has not been run for this registration, "
                    + "so there are no inventoried files and nothing for a parser to have read.");
        }
        // Once a clean run exists, only the pre-analysis message can remain, so the parsing
        // messages below are skipped.
        if (parsingComplete) {
            return reasons;
        }
        if (running > 0) {
            reasons.add("Parse / Run Analysis is still running "
                    + "(" + running + " run(s) in progress).");
        }
        if (failed > 0) {
            reasons.add(failed + " parse run(s) failed and produced nothing usable.");
        }
        // completed is zero when every job is running, failed or has another status; otherwise
        // each held-back run is listed as an indented bullet under a header. Example: 1 running
        // plus 2 completed-but-held-back jobs gives the running line, the header ending "(2
        // completed, 2 held back):", two bullets, then the re-run hint.
        if (completed == 0) {
            reasons.add("No parse has been run yet. Run Parse / Run Analysis first.");
        } else {
            reasons.add("No parse run finished cleanly with records "
                    + "(" + completed + " completed, " + excluded.size() + " held back):");
            for (TimelineEligibilityDto.ExcludedRun run : excluded) {
                reasons.add("  • " + run.getParserId() + " — " + run.getReason());
            }
            reasons.add("Re-run the affected parsers; Timeline opens once at least one "
                    + "run reports zero failed files and produced records.");
        }
        return reasons;
    }
}
