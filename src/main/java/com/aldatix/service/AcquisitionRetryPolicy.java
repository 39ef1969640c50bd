package com.aldatix.service;

import java.util.concurrent.CancellationException;

/**
 * Retry policy for collection steps: bounded attempts with exponential
 * backoff, retrying only failures classified as retryable and surfacing the
 * failure otherwise. Cancellation propagates immediately.
 */
public final class AcquisitionRetryPolicy {

    private AcquisitionRetryPolicy() {
    }

    /** The work being retried. Throwing a non-retryable failure stops retries. */
    public interface Retryable<T> {
        T run() throws Exception;
    }

    /** Result of a retried operation. */
    public record AttemptResult<T>(T value, int attempts) {
    }

    /**
     * Runs {@code task} up to {@code maxAttempts} times. Between attempts the
     * calling thread sleeps {@code baseDelayMs * 2^(attempt-1)} milliseconds.
     * The last failure is rethrown once retries are exhausted or a
     * non-retryable failure occurs.
     */
    public static <T> AttemptResult<T> runWithRetry(Retryable<T> task, int maxAttempts, long baseDelayMs) throws Exception {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be >= 1");
        }
        Exception lastFailure = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Checked before every attempt, including the first, so an interrupted caller never
            // starts the task.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Retry aborted: job was cancelled.");
            }
            try {
                return new AttemptResult<>(task.run(), attempt);
            } catch (InterruptedException | CancellationException cancelled) {
                // Cancellation never gets retried.
                throw cancelled;
            } catch (Exception failure) {
                lastFailure = failure;
                // The classification alone decides whether a failure is retried. Non-retryable
                // codes rethrow on the first occurrence.
                AcquisitionFailureCode code = AcquisitionFailureClassifier.classify(failure);
                boolean lastAttempt = attempt == maxAttempts;
                if (!code.isRetryable() || lastAttempt) {
                    throw failure;
                }
                // Example: with baseDelayMs 500, the waits are 500, 1000 and 2000 ms before
                // attempts 2, 3 and 4. Very large attempt counts or base delays overflow the long
                // product.
                long delay = baseDelayMs * (1L << (attempt - 1));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                    // Thread.sleep clears the interrupt flag when it throws, so it is set again
                    // for callers further up.
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }
        // The last-attempt check throws inside the loop first, but the method must still end in a
        // throw here.
        throw lastFailure;
    }
}
