/*
 * Spring Data repository for evidence items: all items or one case's items with the highest id
 * first, and a lookup by evidence number.
 */
package com.aldatix.repository;

import com.aldatix.domain.Evidence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EvidenceRepository extends JpaRepository<Evidence, Long> {

    List<Evidence> findAllByOrderByEvidenceIdDesc();

    List<Evidence> findByCaseEntity_CaseIdOrderByEvidenceIdDesc(Long caseId);

    Optional<Evidence> findByEvidenceNumber(String evidenceNumber);
}
