/*
 * Guards writes of tool output: a target is accepted only when, after being made absolute and
 * normalized, it lies strictly inside the derived folder of the evidence root.
 */
package com.aldatix.service;

import java.nio.file.Path;

/** Original evidence is never written: tool output may only land under the evidence's derived/ tree. */
public final class OriginalEvidencePolicy {

    private OriginalEvidencePolicy() {
    }

    /** Returns the normalized target when it lies under {evidenceRoot}/derived, otherwise throws. */
    public static Path requireDerivedOutput(Path evidenceRoot, Path target) {
        Path derived = evidenceRoot.toAbsolutePath().normalize().resolve("derived");
        Path normalized = target.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "derivedX" does not match, and ".." is
        // already resolved. Example: root/derived/../original/x normalizes to root/original/x and
        // is refused; the derived folder itself is refused too.
        if (!normalized.startsWith(derived) || normalized.equals(derived)) {
            throw new IllegalStateException("Refusing to write outside the derived tree: " + normalized);
        }
        return normalized;
    }
}
