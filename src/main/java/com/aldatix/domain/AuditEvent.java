/*
 * JPA entity for one audit entry: who acted, what action, on which entity, and key=value metadata.
 * previousHash and eventHash tie each entry to its predecessor within the same chainScope.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One system audit record, linked into the AUDIT hash chain. */
@Entity
@Table(name = "audit_event")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long auditId;

    /**
     * 36 characters fits a canonical UUID string; the unique constraint makes a repeated UUID fail
     * at insert.
     */
    @Column(unique = true, nullable = false, length = 36)
    private String eventUuid;

    @Column(nullable = false)
    private OffsetDateTime occurredAt;

    /**
     * The actor is kept as an identity id and a display label, both plain text with no foreign
     * key.
     */
    private String actorIdentityId;

    private String actorLabel;

    private String action;

    private String entityType;

    /**
     * entityType and entityId together name the affected row of any table, so neither is tied to a
     * foreign key.
     */
    private Long entityId;

    /** Canonical {@code key=value} lines. */
    @Column(columnDefinition = "TEXT")
    private String metadata;

    @Column(length = 100)
    private String chainScope;

    /**
     * Both hash columns are 64 characters, the length of a hex SHA-256 digest.
     */
    @Column(length = 64)
    private String previousHash;

    @Column(length = 64)
    private String eventHash;
}
