/*
 * Supplies the examiner identity from configuration, with no authentication step. Each call
 * returns a new ExaminerIdentity built from the configured id and display name.
 */
package com.aldatix.service;

import com.aldatix.config.ForensicProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DevExaminerIdentityProvider implements ExaminerIdentityProvider {
    private static final Logger logger = LoggerFactory.getLogger(DevExaminerIdentityProvider.class);

    private final ForensicProperties properties;
    /**
     * Set on the first call, so the warning is logged once per instance.
     */
    private boolean warned;

    public DevExaminerIdentityProvider(ForensicProperties properties) {
        this.properties = properties;
    }

    @Override
    public ExaminerIdentity currentIdentity() {
        if (!warned) {
            warned = true;
            logger.warn("Using temporary unauthenticated Phase 1 dev identity '{}'. Phase 2 authentication must replace DevExaminerIdentityProvider.",
                    properties.getIdentity().getId());
        }
        return new ExaminerIdentity(properties.getIdentity().getId(),
                properties.getIdentity().getDisplayName(), false);
    }
}
