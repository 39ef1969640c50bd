/*
 * Spring Data repository for chain-of-custody events. Per chain scope it gives the latest event or
 * the whole sequence in event id order, plus newest-first lists overall, per case or per evidence
 * item.
 */
package com.aldatix.repository;

import com.aldatix.domain.ChainOfCustodyEvent;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChainOfCustodyEventRepository extends JpaRepository<ChainOfCustodyEvent, Long> {

    Optional<ChainOfCustodyEvent> findFirstByChainScopeOrderByEventIdDesc(String chainScope);

    List<ChainOfCustodyEvent> findByChainScopeOrderByEventIdAsc(String chainScope);

    List<ChainOfCustodyEvent> findAllByOrderByEventIdDesc();

    List<ChainOfCustodyEvent> findByCaseEntity_CaseIdOrderByEventIdDesc(Long caseId);

    List<ChainOfCustodyEvent> findByEvidenceEntity_EvidenceIdOrderByEventIdDesc(Long evidenceId);
}
