package com.aldatix.service;

/**
 * Supplies the examiner identity that actions are attributed to.
 */
public interface ExaminerIdentityProvider {

    /**
     * The identity responsible for actions happening right now.
     *
     * @return the current examiner identity
     */
    ExaminerIdentity currentIdentity();
}
