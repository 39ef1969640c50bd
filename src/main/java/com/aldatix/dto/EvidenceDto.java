/*
 * Carries evidence records to and from JSON, with Lombok supplying accessors, equality, a builder
 * and both constructors. Clients can set only the number, case id, type, description and source,
 * because Jackson drops incoming values for every read-only field but still writes it out.
 */
package com.aldatix.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for Evidence.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvidenceDto {

    /**
     * A read-only field appears in serialized output but is skipped when a request body is read,
     * so values supplied by a client never reach it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Long evidenceId;

    private String evidenceNumber;
    /**
     * The case id is writable, while the matching case number below is read-only.
     */
    private Long caseId;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String caseNumber;

    private String evidenceType;
    private String description;
    private String source;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String acquisitionMethod;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String originalFilename;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String originalPath;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Long fileSize;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String sha256;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String integrityStatus;

    /**
     * This timestamp carries no zone offset, unlike acquiredAt, so its JSON form has none.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LocalDateTime createdAt;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private OffsetDateTime acquiredAt;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String acquiredBy;
}
