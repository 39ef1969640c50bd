/*
 * Spring Data repository for tag assignments on artifact records. It reads all assignments in a
 * registration, those of one record, or those of one record and tag pair, plus a bulk count of
 * records already holding a tag.
 */
package com.aldatix.repository;

import com.aldatix.domain.RecordTag;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RecordTagRepository extends JpaRepository<RecordTag, Long> {

    /**
     * Reaches the registration through the assigned record and orders by assignment id.
     */
    @Query("select rt from RecordTag rt where rt.artifactRecord.registration.registrationId = :registrationId"
            + " order by rt.recordTagId")
    List<RecordTag> findByRegistrationId(@Param("registrationId") Long registrationId);

    List<RecordTag> findByArtifactRecord_RecordId(Long recordId);

    /**
     * Returns a list, so if one tag is assigned to a record more than once, every copy comes back.
     */
    List<RecordTag> findByArtifactRecord_RecordIdAndTag_TagId(Long recordId, Long tagId);

    /** How many of the given records already carry the tag. */
    @Query("select count(rt) from RecordTag rt where rt.artifactRecord.recordId in :recordIds and rt.tag.tagId = :tagId")
    long countExisting(@Param("recordIds") List<Long> recordIds, @Param("tagId") Long tagId);
}
