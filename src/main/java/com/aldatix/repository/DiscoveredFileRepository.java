/*
 * Spring Data repository for the files found in a registration, listed by relative path, whole or
 * paged and optionally by magic type, plus a count and a per-type summary.
 */
package com.aldatix.repository;

import com.aldatix.domain.DiscoveredFile;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiscoveredFileRepository extends JpaRepository<DiscoveredFile, Long> {

    List<DiscoveredFile> findByRegistration_RegistrationIdOrderByRelPathAsc(Long registrationId);

    /**
     * This overload shares the name of the list query above; its Pageable makes Spring Data return
     * a Page with a total count.
     */
    Page<DiscoveredFile> findByRegistration_RegistrationIdOrderByRelPathAsc(Long registrationId, Pageable pageable);

    Page<DiscoveredFile> findByRegistration_RegistrationIdAndMagicTypeOrderByRelPathAsc(
            Long registrationId, String magicType, Pageable pageable);

    /**
     * Counts every file of the registration, whatever its magic type.
     */
    long countByRegistration_RegistrationId(Long registrationId);

    /** Rows of {magic type, file count, total bytes} for one registration. */
    @Query("SELECT f.magicType, COUNT(f), COALESCE(SUM(f.fileSize), 0) FROM DiscoveredFile f "
            + "WHERE f.registration.registrationId = :registrationId GROUP BY f.magicType ORDER BY f.magicType")
    List<Object[]> summarizeByMagicType(@Param("registrationId") Long registrationId);
}
