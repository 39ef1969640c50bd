/*
 * Spring Data repository for investigation evidence registrations: a lookup by evidence item, all
 * registrations newest first, and one case's registrations found through the evidence's case.
 */
package com.aldatix.repository;

import com.aldatix.domain.InvestigationEvidence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface InvestigationEvidenceRepository extends JpaRepository<InvestigationEvidence, Long> {

    /**
     * Empty when the evidence has no registration; if it has more than one, Spring Data throws
     * instead of picking one.
     */
    Optional<InvestigationEvidence> findByEvidenceEntity_EvidenceId(Long evidenceId);

    List<InvestigationEvidence> findAllByOrderByRegistrationIdDesc();

    /** Registrations whose evidence belongs to the case, newest first. */
    @Query("SELECT r FROM InvestigationEvidence r WHERE r.evidenceEntity.caseEntity.caseId = :caseId "
            + "ORDER BY r.registrationId DESC")
    List<InvestigationEvidence> findByCaseId(@Param("caseId") Long caseId);
}
