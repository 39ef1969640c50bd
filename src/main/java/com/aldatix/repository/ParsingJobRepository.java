/*
 * Spring Data repository for parsing jobs, listing a registration's jobs with the highest job id
 * first.
 */
package com.aldatix.repository;

import com.aldatix.domain.ParsingJob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ParsingJobRepository extends JpaRepository<ParsingJob, Long> {

    List<ParsingJob> findByRegistration_RegistrationIdOrderByJobIdDesc(Long registrationId);
}
