/*
 * Spring Data repository for cases: all of them with the highest id first, and a lookup by case
 * number.
 */
package com.aldatix.repository;

import com.aldatix.domain.Case;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CaseRepository extends JpaRepository<Case, Long> {

    List<Case> findAllByOrderByCaseIdDesc();

    Optional<Case> findByCaseNumber(String caseNumber);
}
