/*
 * JPA entity for a case. Evidence, sessions and custody events point at it through case_id, while
 * it holds no collection back to them. Hibernate sets createdAt on insert and updatedAt on each
 * update, and equals from @Data covers every field, the id included.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/** A case: the top-level container for evidence items and custody records. */
@Entity
@Table(name = "cases")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Case {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long caseId;

    /**
     * Unique and required, so a second case with the same number fails at the database.
     */
    @Column(unique = true, nullable = false)
    private String caseNumber;

    private String title;

    @Column(columnDefinition = "TEXT")
    private String description;

    private String examiner;

    private String organization;

    /**
     * Stored by constant name in a required 30-character column, so a case without a status cannot
     * be saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private CaseStatus status;

    /**
     * Hibernate fills these timestamps itself, and any value set by hand before insert or update
     * is replaced.
     */
    @CreationTimestamp
    private LocalDateTime createdAt;

    @UpdateTimestamp
    private LocalDateTime updatedAt;
}
