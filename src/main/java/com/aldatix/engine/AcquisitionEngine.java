package com.aldatix.engine;

import com.aldatix.domain.AcquisitionSession;

/**
 * Strategy for pulling data off a media source into evidence storage.
 * {@link #supports(String)} lets callers pick the right implementation
 * without hard-coding branches.
 */
public interface AcquisitionEngine {

    /** True when this engine can acquire evidence by the given acquisition method. */
    boolean supports(String acquisitionMethod);

    /**
     * Runs the acquisition for an already-provisioned session and returns it.
     */
    AcquisitionSession acquire(AcquisitionSession session) throws Exception;
}
