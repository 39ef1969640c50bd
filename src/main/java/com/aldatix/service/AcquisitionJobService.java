/*
 * Runs an acquisition for a session on a pooled thread, keyed by session id so it can be cancelled
 * later. submit wraps the orchestrator call in a FutureTask and records it in the shared map. It
 * then starts the task at once, or waits for the surrounding transaction to commit; a rollback
 * drops the entry without running the task. The task removes its own entry when it finishes or is
 * cancelled. cancelJob removes and cancels whichever entry is current.
 */
package com.aldatix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs acquisitions in the background. A job starts only after the caller's
 * transaction has committed, so the worker sees the session as the caller
 * left it; cancelJob interrupts a job that is still queued or running.
 */
@Service
public class AcquisitionJobService {

    private static final Logger logger = LoggerFactory.getLogger(AcquisitionJobService.class);

    private final AcquisitionOrchestrator orchestrator;
    /**
     * A cached pool creates threads on demand, so concurrent acquisitions run side by side rather
     * than queueing behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds at most one task per session id; tasks for different sessions never touch each other's
     * entries.
     */
    private final Map<Long, FutureTask<Void>> jobs = new ConcurrentHashMap<>();

    public AcquisitionJobService(AcquisitionOrchestrator orchestrator) {
        this.orchestrator = orchestrator;
    }

    public void submit(Long sessionId) {
        FutureTask<Void> job = new FutureTask<>(() -> {
            try {
                orchestrator.run(sessionId);
            } catch (Exception e) {
                logger.warn("Background acquisition {} ended with an error: {}", sessionId, e.getMessage());
            }
        }, null) {
            @Override
            protected void done() {
                // The two-argument remove deletes the entry only while it still maps to this task,
                // so an older task ending does not drop a newer task submitted for the same
                // session.
                jobs.remove(sessionId, this);
            }
        };
        // Recorded before starting so cancelJob can find the task while it still waits for commit;
        // a second submit for the same session replaces the earlier entry without cancelling it.
        jobs.put(sessionId, job);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    if (status == STATUS_COMMITTED) {
                        // If cancelJob ran before the commit, the task is already cancelled and
                        // FutureTask.run returns without calling the orchestrator.
                        executor.execute(job);
                    } else {
                        jobs.remove(sessionId, job);
                    }
                }
            });
        } else {
            // With no transaction synchronization active there is no commit to wait for, so the
            // job starts immediately.
            executor.execute(job);
        }
    }

    /** Interrupts the session's job if one is queued or running. */
    public void cancelJob(Long sessionId) {
        FutureTask<Void> job = jobs.remove(sessionId);
        if (job != null) {
            // Passing true interrupts the worker thread when the task is already running; a task
            // still waiting for commit or a free thread will simply never run.
            job.cancel(true);
        }
    }

    @PreDestroy
    void shutdown() {
        // Interrupts running acquisitions when the application context closes and discards any not
        // yet started.
        executor.shutdownNow();
    }
}
