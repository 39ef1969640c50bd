/*
 * Custody event view with the evidence and case reduced to id and number plus the case examiner.
 * It keeps chainScope, previousHash and eventHash, so a client can follow the chain links. hash is
 * the event's separate recorded value and is not part of the chain.
 */
package com.aldatix.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Flat view of a chain-of-custody event with its evidence and case references.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChainOfCustodyDto {

    private Long eventId;
    private String eventUuid;
    private String chainScope;
    private String previousHash;
    private String eventHash;
    private Long evidenceId;
    private String evidenceNumber;
    private Long caseId;
    private String caseNumber;
    private String caseExaminer;
    private OffsetDateTime timestamp;
    private String examiner;
    private String action;
    private String source;
    private String destination;
    private String hash;
    private String result;
    private String description;
}
