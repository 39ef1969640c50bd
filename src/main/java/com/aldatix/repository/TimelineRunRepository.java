/*
 * Spring Data repository for timeline runs, paging a registration's runs with the highest run id
 * first.
 */
package com.aldatix.repository;

import com.aldatix.domain.TimelineRun;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TimelineRunRepository extends JpaRepository<TimelineRun, Long> {

    Page<TimelineRun> findByRegistration_RegistrationIdOrderByRunIdDesc(Long registrationId, Pageable pageable);
}
