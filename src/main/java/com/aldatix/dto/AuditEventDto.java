/*
 * Lombok generates getters, setters, equals, hashCode, toString, a builder and no-arg and all-args
 * constructors for this flat holder of one audit event's values.
 */
package com.aldatix.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Flat view of an audit event together with the actor's label.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditEventDto {

    private Long auditId;

    private String eventUuid;

    private OffsetDateTime occurredAt;

    private String actorIdentityId;

    private String actorLabel;

    private String action;

    private String entityType;

    private Long entityId;

    /**
     * Metadata is kept as a single String, not as a structured map.
     */
    private String metadata;

    private String chainScope;

    private String previousHash;

    private String eventHash;

}
