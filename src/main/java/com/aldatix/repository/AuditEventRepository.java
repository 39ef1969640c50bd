/*
 * Spring Data repository for audit events grouped by chain scope, giving a scope's event with the
 * highest audit id or all its events in ascending id order.
 */
package com.aldatix.repository;

import com.aldatix.domain.AuditEvent;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditEventRepository extends JpaRepository<AuditEvent, Long> {

    Optional<AuditEvent> findFirstByChainScopeOrderByAuditIdDesc(String chainScope);

    List<AuditEvent> findByChainScopeOrderByAuditIdAsc(String chainScope);
}
