package com.aldatix.parsers;

import java.nio.file.Path;

/**
 * A discovered evidence file as a parser sees it: identity (row id,
 * evidence-relative path, absolute path, size) plus its classified
 * magic type.
 */
public record DiscoveredFileInfo(Long fileId, String relPath, Path absPath, Long size, String magicType) {
}
