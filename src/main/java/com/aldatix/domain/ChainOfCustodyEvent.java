/*
 * JPA entity for one custody event, linked to an evidence item and a case. chainScope groups
 * events whose previousHash and eventHash link each one to the one before it. Both links are
 * excluded from toString, equals and hashCode, so printing an event never walks into the evidence
 * or the case.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** One chain-of-custody event, linked into the hash chain of its scope. */
@Entity
@Table(name = "chain_of_custody_event")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChainOfCustodyEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long eventId;

    /**
     * Neither join is declared required, so an event may reference only a case, only an evidence
     * item or neither.
     */
    @ManyToOne
    @JoinColumn(name = "evidence_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Evidence evidenceEntity;

    @ManyToOne
    @JoinColumn(name = "case_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Case caseEntity;

    /**
     * The column is event_timestamp, not the field name, and a value is required.
     */
    @Column(name = "event_timestamp", nullable = false)
    private OffsetDateTime timestamp;

    /**
     * 36 characters fits a canonical UUID string; a duplicate fails the unique constraint.
     */
    @Column(unique = true, nullable = false, length = 36)
    private String eventUuid;

    @Column(length = 100)
    private String chainScope;

    @Column(length = 64)
    private String previousHash;

    @Column(length = 64)
    private String eventHash;

    private String examiner;

    private String action;

    @Column(columnDefinition = "TEXT")
    private String source;

    @Column(columnDefinition = "TEXT")
    private String destination;

    /**
     * A separate 128-character value, distinct from eventHash, which is the 64-character chain
     * link; the two must not be mixed up.
     */
    @Column(length = 128)
    private String hash;

    private String result;

    @Column(columnDefinition = "TEXT")
    private String description;
}
