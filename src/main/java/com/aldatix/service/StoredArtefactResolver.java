package com.aldatix.service;

import com.aldatix.domain.AcquisitionSession;
import com.aldatix.domain.AcquisitionStatus;
import com.aldatix.domain.Evidence;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves where the bytes for a piece of evidence live.
 *
 * <p>The completed acquisition with the highest id that has a destination is
 * the stored copy; without one, the original path is read in place unless it
 * is an {@code adb://} location.
 */
public final class StoredArtefactResolver {

    private StoredArtefactResolver() {
    }

    /**
     * The evidence's stored artefact root, or null when none can be located.
     */
    public static Path resolve(Evidence evidence) {
        AcquisitionSession best = null;
        if (evidence.getAcquisitionSessions() != null) {
            for (AcquisitionSession session : evidence.getAcquisitionSessions()) {
                if (session.getDestination() == null || session.getDestination().isBlank()) {
                    continue;
                }
                if (session.getStatus() != AcquisitionStatus.COMPLETED) {
                    continue;
                }
                // && binds tighter than ||. The first qualifying session is taken, and a later one
                // replaces it only when both ids are non-null and the later id is greater. With
                // null ids, iteration order decides.
                if (best == null || session.getAcquisitionId() != null
                        && best.getAcquisitionId() != null
                        && session.getAcquisitionId() > best.getAcquisitionId()) {
                    best = session;
                }
            }
        }
        if (best != null) {
            // Existence is not checked here; runJob checks Files.exists on the result.
            return Paths.get(best.getDestination());
        }
        if (evidence.getOriginalPath() != null && !evidence.getOriginalPath().isBlank()
                && !evidence.getOriginalPath().startsWith("adb://")) {
            return Paths.get(evidence.getOriginalPath());
        }
        return null;
    }
}
