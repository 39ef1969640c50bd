package com.aldatix.parsers;

import java.nio.file.Path;
import java.util.List;

/**
 * What a parser is given: the registration, the stored artefact root (may be null) and the
 * candidate files.
 */
public record ParseContext(Long registrationId, Path root, List<DiscoveredFileInfo> files) {
}
