/*
 * Spring Data repository for annotations on artifact records, read for one record or for a whole
 * registration, both in annotation id order.
 */
package com.aldatix.repository;

import com.aldatix.domain.Annotation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AnnotationRepository extends JpaRepository<Annotation, Long> {

    List<Annotation> findByArtifactRecord_RecordIdOrderByAnnotationIdAsc(Long recordId);

    /**
     * The path runs from annotation to record to registration, so every record's annotations come
     * back in one query.
     */
    @Query("select a from Annotation a where a.artifactRecord.registration.registrationId = :registrationId"
            + " order by a.annotationId")
    List<Annotation> findByRegistrationId(@Param("registrationId") Long registrationId);
}
