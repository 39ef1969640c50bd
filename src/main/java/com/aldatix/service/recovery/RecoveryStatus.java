/*
 * Ordered statuses a recovery candidate can carry, each with a display label exposed through
 * Lombok's getLabel.
 */
package com.aldatix.service.recovery;

import lombok.Getter;

/** Status ladder of a recovery candidate; RECOVERED_DELETED_CONTENT is never assigned automatically. */
@Getter
public enum RecoveryStatus {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering the constants changes how
     * statuses sort.
     */
    RECOVERED_DELETED_CONTENT("Recovered deleted content"),
    DELETED_RECORD_REMANT("Deleted record remnant"),
    POTENTIAL_DELETED_ARTIFACT("Potential deleted artifact"),
    SECONDARY_COPY_FOUND("Secondary copy found"),
    NOT_RECOVERABLE_FROM_AVAILABLE_SOURCES("Not recoverable from available sources"),
    UNSUPPORTED_SOURCE("Unsupported source");

    private final String label;

    RecoveryStatus(String label) {
        this.label = label;
    }
}
