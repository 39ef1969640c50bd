/*
 * Spring Data repository for acquisition sessions; it lists a case's sessions by acquisition id,
 * newest first.
 */
package com.aldatix.repository;

import com.aldatix.domain.AcquisitionSession;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AcquisitionSessionRepository extends JpaRepository<AcquisitionSession, Long> {

    List<AcquisitionSession> findByCaseEntity_CaseIdOrderByAcquisitionIdDesc(Long caseId);
}
