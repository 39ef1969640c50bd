package com.aldatix.service;

import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import java.util.List;

/**
 * sourceId is matched exactly against ArtifactRecord category when records are paged, and against
 * requested ids in the registry.
 */
public interface TimelineEventExtractor {

    /** The category / artifact-source id this extractor handles. */
    String sourceId();

    /** Plain-language name for the run summary. */
    String label();

    /**
     * Maps one batch of records to event candidates.
     *
     * @return the candidates for the batch; a candidate without an event time
     *         counts as undated
     */
    List<TimelineEventCandidate> extract(List<ArtifactRecord> records);
}
