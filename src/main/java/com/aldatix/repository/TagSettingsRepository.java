/*
 * Spring Data repository for tag settings keyed by an Integer id, with only the inherited CRUD
 * methods.
 */
package com.aldatix.repository;

import com.aldatix.domain.TagSettings;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TagSettingsRepository extends JpaRepository<TagSettings, Integer> {
}
