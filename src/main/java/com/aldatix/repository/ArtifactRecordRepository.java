/*
 * Spring Data repository for a registration's parsed artifact records. It offers paged listings,
 * optionally narrowed by category and by tag state, plus counts per category and the id list of
 * one category. Every listing orders by record id, so pages stay stable between requests.
 */
package com.aldatix.repository;

import com.aldatix.domain.ArtifactRecord;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ArtifactRecordRepository extends JpaRepository<ArtifactRecord, Long> {

    /** One category of a registration and its record count. */
    interface CategoryCount {
        /**
         * The getter names match the query aliases category and recordCount, which is how Spring
         * Data fills this projection, so renaming either side breaks the mapping.
         */
        String getCategory();

        Long getRecordCount();
    }

    /**
     * Tells whether any record still points at the given discovered file.
     */
    boolean existsBySourceFile_FileId(Long fileId);

    /**
     * Pageable sets the page size and offset; the record id order keeps page boundaries
     * repeatable.
     */
    Page<ArtifactRecord> findByRegistration_RegistrationIdOrderByRecordIdAsc(Long registrationId, Pageable pageable);

    Page<ArtifactRecord> findByRegistration_RegistrationIdAndCategoryOrderByRecordIdAsc(
            Long registrationId, String category, Pageable pageable);

    /** Records of the category carrying at least one of the tags. */
    @Query("SELECT r FROM ArtifactRecord r WHERE r.registration.registrationId = :registrationId "
            + "AND r.category = :category AND EXISTS (SELECT t FROM RecordTag t "
            + "WHERE t.artifactRecord = r AND t.tag.tagId IN :tagIds) ORDER BY r.recordId ASC")
    Page<ArtifactRecord> findTaggedPage(@Param("registrationId") Long registrationId,
                                        @Param("category") String category,
                                        @Param("tagIds") List<Long> tagIds, Pageable pageable);

    /** Records of the category carrying no tag. */
    @Query("SELECT r FROM ArtifactRecord r WHERE r.registration.registrationId = :registrationId "
            + "AND r.category = :category AND NOT EXISTS (SELECT t FROM RecordTag t "
            + "WHERE t.artifactRecord = r) ORDER BY r.recordId ASC")
    Page<ArtifactRecord> findUntaggedPage(@Param("registrationId") Long registrationId,
                                          @Param("category") String category, Pageable pageable);

    /**
     * A category with no records is absent rather than zero, and rows come back sorted by category
     * name.
     */
    @Query("SELECT r.category AS category, COUNT(r) AS recordCount FROM ArtifactRecord r "
            + "WHERE r.registration.registrationId = :registrationId GROUP BY r.category ORDER BY r.category")
    List<CategoryCount> countByRegistrationGrouped(@Param("registrationId") Long registrationId);

    /**
     * Returns bare ids in ascending order without loading the entities; an unknown category gives
     * an empty list.
     */
    @Query("SELECT r.recordId FROM ArtifactRecord r WHERE r.registration.registrationId = :registrationId "
            + "AND r.category = :category ORDER BY r.recordId")
    List<Long> findRecordIdsByRegistrationAndCategory(@Param("registrationId") Long registrationId,
                                                      @Param("category") String category);
}
