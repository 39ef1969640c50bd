/*
 * Spring Data repository for tag definitions. It lists tags by name, looks one up by name ignoring
 * case, and finds tags already using a shortcut; findConflictingShortcut leaves out the tag with
 * the given id.
 */
package com.aldatix.repository;

import com.aldatix.domain.TagDefinition;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TagDefinitionRepository extends JpaRepository<TagDefinition, Long> {

    List<TagDefinition> findAllByOrderByNameAsc();

    /**
     * The result is Optional, so two stored names that differ only in case make Spring Data throw.
     */
    Optional<TagDefinition> findByNameIgnoreCase(String name);

    /** Tags already holding this shortcut (compared without case). */
    List<TagDefinition> findByShortcutIgnoreCase(String shortcut);

    /** Other tags already holding this shortcut (compared without case). */
    @Query("select t from TagDefinition t where lower(t.shortcut) = lower(:shortcut) and t.tagId <> :tagId")
    List<TagDefinition> findConflictingShortcut(@Param("shortcut") String shortcut, @Param("tagId") Long tagId);
}
