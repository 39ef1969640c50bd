/*
 * Collects every ArtifactParser bean Spring injects and sorts them by parser id, so list() has a
 * stable order and require() finds one by exact id.
 */
package com.aldatix.parsers;

import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Every {@link ArtifactParser} bean, by parser id.
 */
@Component
public class ParserRegistry {

    private final List<ArtifactParser> parsers;

    public ParserRegistry(List<ArtifactParser> parsers) {
        // Stream.toList gives an unmodifiable list; the sort is stable, so parsers that share an
        // id keep their injected order.
        this.parsers = parsers.stream().sorted(Comparator.comparing(ArtifactParser::parserId)).toList();
    }

    public List<ArtifactParser> list() {
        return parsers;
    }

    /** The parser with this id; an unknown id is refused. */
    public ArtifactParser require(String parserId) {
        // This is a linear search, and if two parsers share an id the first in sorted order wins.
        return parsers.stream().filter(p -> p.parserId().equals(parserId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown parser: " + parserId));
    }
}
