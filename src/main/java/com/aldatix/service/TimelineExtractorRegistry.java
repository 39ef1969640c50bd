package com.aldatix.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TimelineExtractorRegistry {

    private final List<TimelineEventExtractor> extractors;

    public TimelineExtractorRegistry(List<TimelineEventExtractor> registered) {
        // This is an immutable copy in injection order, and resolve returns extractors in this
        // order.
        this.extractors = List.copyOf(registered);
    }

    /**
     * Resolves the extractors to run.
     *
     * @param requestedSources source ids to run; {@code null} or empty means
     *                         every registered extractor
     * @return the extractors to run, in registration order
     * @throws IllegalArgumentException when {@code requestedSources} names an
     *         id no registered extractor handles - surfaced as a described
     *         error so a typo never quietly runs against nothing
     */
    public List<TimelineEventExtractor> resolve(List<String> requestedSources) {
        if (requestedSources == null || requestedSources.isEmpty()) {
            // The shared immutable list itself is returned.
            return extractors;
        }
        Set<String> known = new LinkedHashSet<>();
        for (TimelineEventExtractor extractor : extractors) {
            known.add(extractor.sourceId());
        }
        // Ids are matched exactly and case-sensitively. An unknown id repeated in the request is
        // reported once.
        Set<String> unknown = new LinkedHashSet<>();
        for (String requested : requestedSources) {
            if (!known.contains(requested)) {
                unknown.add(requested);
            }
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown timeline source(s): "
                    + String.join(", ", unknown)
                    + ". Available: "
                    + (known.isEmpty() ? "none are available yet" : String.join(", ", known)));
        }
        // Selection follows registration order, not request order. A duplicated requested id does
        // not select an extractor twice, but two extractors sharing one id are both selected.
        List<TimelineEventExtractor> selected = new ArrayList<>();
        for (TimelineEventExtractor extractor : extractors) {
            if (requestedSources.contains(extractor.sourceId())) {
                selected.add(extractor);
            }
        }
        return selected;
    }

    /** Source ids of the registered extractors. */
    public List<String> sourceIds() {
        return extractors.stream().map(TimelineEventExtractor::sourceId).toList();
    }
}
