/*
 * Exercises the acquisition building blocks directly, without a Spring context. It covers the
 * classifier that maps exceptions to failure codes, and the retry policy that uses those codes to
 * decide whether to try again. It also covers the state machine's allowed session and evidence
 * transitions, the directory hash and the packager's refusal to overwrite a published package.
 * Each case builds its inputs in code or under the JUnit temp folder.
 */
package com.aldatix.acquisition;

import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.service.AcquisitionFailureClassifier;
import com.aldatix.service.AcquisitionFailureCode;
import com.aldatix.service.AcquisitionManifestService;
import com.aldatix.service.AcquisitionRetryPolicy;
import com.aldatix.service.EvidencePackagerService;
import com.aldatix.service.EvidenceStateMachine;
import com.aldatix.service.HashService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/** The rules the acquisition jobs rest on: failure classes, retries, state transitions, tree hash. */
class AcquisitionRulesTest {

    @TempDir
    Path dir;

    @Test
    void failuresAreClassifiedFromAdbAndJdkMessagesAndTheirCauses() {
        // These codes come from the message text: adb's "device '...' not found" means
        // DEVICE_DISCONNECTED, and "timed out" means TIMEOUT.
        assertThat(AcquisitionFailureClassifier.classify(new IOException(
                "ADB command failed (exit 1): -s S pull /a /b -> error: device 'S' not found")))
                .isEqualTo(AcquisitionFailureCode.DEVICE_DISCONNECTED);
        assertThat(AcquisitionFailureClassifier.classify(new IOException("ADB command timed out after 5 ms: getprop")))
                .isEqualTo(AcquisitionFailureCode.TIMEOUT);
        // The exception type alone gives PERMISSION_DENIED here. The next case shows that a cause
        // whose message contains "Permission denied" is found through a wrapping exception.
        assertThat(AcquisitionFailureClassifier.classify(new AccessDeniedException("/root/x")))
                .isEqualTo(AcquisitionFailureCode.PERMISSION_DENIED);
        assertThat(AcquisitionFailureClassifier.classify(new IllegalStateException("wrapped",
                new IOException("find: '/data/x': Permission denied"))))
                .isEqualTo(AcquisitionFailureCode.PERMISSION_DENIED);
        assertThat(AcquisitionFailureClassifier.classify(new IOException("Source path does not exist: /x")))
                .isEqualTo(AcquisitionFailureCode.NOT_FOUND);
        assertThat(AcquisitionFailureClassifier.classify(new InterruptedException("cancelled")))
                .isEqualTo(AcquisitionFailureCode.CANCELLED);
        // An IOException with no recognised phrase falls back to IO_ERROR, while a non-IO
        // exception such as a NullPointerException gives UNEXPECTED.
        assertThat(AcquisitionFailureClassifier.classify(new IOException("ADB pull did not produce expected file")))
                .isEqualTo(AcquisitionFailureCode.IO_ERROR);
        assertThat(AcquisitionFailureClassifier.classify(new NullPointerException()))
                .isEqualTo(AcquisitionFailureCode.UNEXPECTED);
    }

    @Test
    void retryableFailuresAreRetriedUntilSuccessOthersAndCancellationSurfaceAtOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // runWithRetry takes the task, the most attempts (3) and a short delay (1). Calls 1 and 2
        // throw a timeout, which is retried, and call 3 returns "ok", so attempts is 3.
        AcquisitionRetryPolicy.AttemptResult<String> result = AcquisitionRetryPolicy.runWithRetry(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("ADB command timed out after 1 ms: pull");
            }
            return "ok";
        }, 3, 1L);
        assertThat(result.value()).isEqualTo("ok");
        assertThat(result.attempts()).isEqualTo(3);

        calls.set(0);
        // A disconnect is not retried: the task runs once and its exception is rethrown unchanged.
        assertThatThrownBy(() -> AcquisitionRetryPolicy.runWithRetry(() -> {
            calls.incrementAndGet();
            throw new IOException("error: device 'S' not found");
        }, 3, 1L)).hasMessageContaining("not found");
        assertThat(calls).hasValue(1);

        calls.set(0);
        // "short read" is an IO_ERROR, which is retried. With 2 attempts the task runs twice, and
        // the last exception surfaces with its own message.
        assertThatThrownBy(() -> AcquisitionRetryPolicy.runWithRetry(() -> {
            calls.incrementAndGet();
            throw new IOException("short read");
        }, 2, 1L)).hasMessage("short read");
        assertThat(calls).hasValue(2);

        // The interrupt flag is set before the call, so the policy throws InterruptedException
        // without running the task, and the count stays at 2.
        Thread.currentThread().interrupt();
        try {
            assertThatThrownBy(() -> AcquisitionRetryPolicy.runWithRetry(calls::incrementAndGet, 3, 1L))
                    .isInstanceOf(InterruptedException.class);
        } finally {
            // Clears the flag so that later code on this thread is not interrupted.
            Thread.interrupted();
        }
        assertThat(calls).hasValue(2);
    }

    @Test
    void sessionAndEvidenceTransitionsFollowTheStateMachine() {
        // The allowed path includes a pause and a resume that returns to ACQUIRING before hashing
        // and verifying.
        AcquisitionStatus[] pauseAndResume = {AcquisitionStatus.QUEUED, AcquisitionStatus.PREPARING,
                AcquisitionStatus.ACQUIRING, AcquisitionStatus.PAUSED_DISCONNECTED, AcquisitionStatus.RESUMING,
                AcquisitionStatus.ACQUIRING, AcquisitionStatus.HASHING, AcquisitionStatus.VERIFYING,
                AcquisitionStatus.COMPLETED};
        for (int i = 1; i < pauseAndResume.length; i++) {
            AcquisitionStatus from = pauseAndResume[i - 1];
            AcquisitionStatus to = pauseAndResume[i];
            assertDoesNotThrow(() -> EvidenceStateMachine.assertSessionTransition(from, to));
        }
        // A completed session cannot move on, and a cancelled one is refused even a move to the
        // same state.
        assertThatThrownBy(() -> EvidenceStateMachine.assertSessionTransition(
                AcquisitionStatus.COMPLETED, AcquisitionStatus.PREPARING)).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> EvidenceStateMachine.assertSessionTransition(
                AcquisitionStatus.CANCELLED, AcquisitionStatus.CANCELLED)).isInstanceOf(IllegalStateException.class);
        // ABORTED is final, while PAUSED_DISCONNECTED can still be resumed.
        assertThat(EvidenceStateMachine.isTerminal(AcquisitionStatus.ABORTED)).isTrue();
        assertThat(EvidenceStateMachine.isTerminal(AcquisitionStatus.PAUSED_DISCONNECTED)).isFalse();

        // Evidence with no state yet may start VERIFYING, and VERIFIED may drop to
        // FAILED_VERIFICATION after re-verification. PENDING cannot skip to VERIFIED, and a failed
        // item cannot return to VERIFIED.
        assertDoesNotThrow(() -> EvidenceStateMachine.assertEvidenceTransition(null, "VERIFYING"));
        assertDoesNotThrow(() -> EvidenceStateMachine.assertEvidenceTransition("VERIFIED", "FAILED_VERIFICATION"));
        assertThatThrownBy(() -> EvidenceStateMachine.assertEvidenceTransition("PENDING", "VERIFIED"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> EvidenceStateMachine.assertEvidenceTransition("FAILED_VERIFICATION", "VERIFIED"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void theTreeHashCoversSortedRelativeNamesAndContentsOnly() throws Exception {
        HashService hashes = new HashService();
        Files.createDirectories(dir.resolve("t/sub"));
        // The empty folder adds nothing to the hash.
        Files.createDirectories(dir.resolve("t/empty"));
        Files.writeString(dir.resolve("t/b.txt"), "b");
        Files.writeString(dir.resolve("t/sub/a.txt"), "a");
        // The tree hash is the SHA-256 of lines "relative/path:file-hash". The lines are sorted by
        // path with '/' separators, joined by "\n" with no trailing newline, and encoded as UTF-8,
        // so b.txt comes before sub/a.txt.
        String expected = hashes.calculateSha256ForBytes(("b.txt:" + hashes.calculateSha256(dir.resolve("t/b.txt"))
                + "\nsub/a.txt:" + hashes.calculateSha256(dir.resolve("t/sub/a.txt"))).getBytes(StandardCharsets.UTF_8));
        assertThat(hashes.calculateDirectorySha256(dir.resolve("t"))).isEqualTo(expected);

        // Changing one file's content changes the tree hash, even though names and layout stay the
        // same.
        Files.writeString(dir.resolve("t/sub/a.txt"), "A");
        assertThat(hashes.calculateDirectorySha256(dir.resolve("t"))).isNotEqualTo(expected);
        // A directory with no files at all cannot be hashed and throws IOException.
        assertThatThrownBy(() -> hashes.calculateDirectorySha256(dir.resolve("t/empty")))
                .isInstanceOf(IOException.class);
    }

    /** Packaging a session again fails, as its package exists, but keeps the result of the published package. */
    @Test
    void aRepeatedPackagingKeepsThePublishedResult() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        HashService hashes = new HashService();
        EvidencePackagerService packager = new EvidencePackagerService(hashes, mapper,
                new AcquisitionManifestService(mapper, hashes, null));
        // Staging holds one file, the manifest is an empty JSON object and the session has only
        // its id, 7.
        Files.writeString(Files.createDirectories(dir.resolve("staging")).resolve("a.txt"), "a");
        Path manifest = Files.writeString(dir.resolve("acquisition-manifest.json"), "{}");
        AcquisitionSession session = AcquisitionSession.builder().acquisitionId(7L).build();
        assertThat(packager.packageSession(session, dir.resolve("staging"), manifest, dir.resolve("metadata")).ok()).isTrue();
        // The second packaging into the same metadata folder fails because the package is already
        // there.
        assertThat(packager.packageSession(session, dir.resolve("staging"), manifest, dir.resolve("metadata"))
                .failureReason()).startsWith("package already exists");
        // The result file named after acquisition id 7 still records ok true, so the failed second
        // attempt did not overwrite it.
        assertThat(mapper.readTree(dir.resolve("metadata/package-result-7.json").toFile()).get("ok").asBoolean()).isTrue();
    }
}
