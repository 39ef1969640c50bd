/*
 * Manages a library of examiner tags and their assignments to artifact records, and writes a
 * chain-of-custody event through ChainOfCustodyService after each change. Definition methods
 * validate input through the private normalizers, check for name and shortcut clashes against
 * TagDefinitionRepository, stamp the current actor from ExaminerIdentityProvider and return DTOs.
 * Listing and shortcut reset first seed any missing suggested tags. Assignment resolves the
 * requested records within one registration, skips existing pairs and reports counts in a
 * TagBulkResultDto. A single settings row with id 1 holds the global shortcut toggle and is
 * created on first access.
 */
package com.aldatix.service;

import com.aldatix.domain.ArtifactRecord;
import com.aldatix.domain.Evidence;
import com.aldatix.domain.RecordTag;
import com.aldatix.domain.TagDefinition;
import com.aldatix.domain.TagSettings;
import com.aldatix.dto.RecordTagDto;
import com.aldatix.dto.TagAssignRequest;
import com.aldatix.dto.TagBulkResultDto;
import com.aldatix.dto.TagDefinitionDto;
import com.aldatix.dto.TagSettingsDto;
import com.aldatix.dto.TagUpsertRequest;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;
import com.aldatix.repository.RecordTagRepository;
import com.aldatix.repository.TagDefinitionRepository;
import com.aldatix.repository.TagSettingsRepository;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The examiner tagging workflow: the tag-definition library, the global
 * keyboard-shortcut toggle, per-record assignments, and bulk (multi-select and
 * whole-artifact) assignment.
 *
 * <p>Every mutation writes a chain-of-custody event. Tagging only adds or
 * removes tag relations; the tagged records themselves are not modified.</p>
 */
@Service
@Transactional
public class EvidenceTagService {

    /**
     * Upper bound on tag ids per assign request, enforced in requireTags before any tag is loaded;
     * a request with 21 ids fails without touching the database.
     */
    private static final int MAX_TAGS_PER_ASSIGN = 20;

    /** Suggested defaults offered when the library is seeded. */
    private static final String[][] SUGGESTED = {
            {"Confidential", "Confidential or sensitive material", "#a371f7"},
            {"Financial Fraud", "Material the examiner considers relevant to a suspected financial fraud", "#f85149"},
            {"Threatening", "Material the examiner identifies as threatening", "#ff7b3d"},
            {"Harassment", "Material the examiner considers relevant to harassment", "#ff5fd2"},
            {"Relevant to Case", "Material selected as relevant to the investigation", "#2f81f7"},
            {"Important Evidence", "Material the examiner wants to highlight", "#e3b341"},
            {"Requires Review", "Material awaiting further examination", "#d29922"}
    };

    private final TagDefinitionRepository tagRepository;
    private final RecordTagRepository recordTagRepository;
    private final ArtifactRecordRepository recordRepository;
    private final TagSettingsRepository settingsRepository;
    /**
     * Used only by auditForRegistration to reach the evidence and case that a registration belongs
     * to.
     */
    private final InvestigationEvidenceRepository registrationRepository;
    private final ChainOfCustodyService chainOfCustodyService;
    /**
     * Its actorLabel is what every updatedBy, createdBy and assignedBy value in this service is
     * set to.
     */
    private final ExaminerIdentityProvider identityProvider;

    public EvidenceTagService(TagDefinitionRepository tagRepository,
                              RecordTagRepository recordTagRepository,
                              ArtifactRecordRepository recordRepository,
                              TagSettingsRepository settingsRepository,
                              InvestigationEvidenceRepository registrationRepository,
                              ChainOfCustodyService chainOfCustodyService,
                              ExaminerIdentityProvider identityProvider) {
        this.tagRepository = tagRepository;
        this.recordTagRepository = recordTagRepository;
        this.recordRepository = recordRepository;
        this.settingsRepository = settingsRepository;
        this.registrationRepository = registrationRepository;
        this.chainOfCustodyService = chainOfCustodyService;
        this.identityProvider = identityProvider;
    }

    // ------------------------------------------------------------------
    // Tag definitions
    // ------------------------------------------------------------------

    /** Every tag definition, enabled and disabled, seeding the suggested defaults first. */
    @Transactional
    public List<TagDefinitionDto> list() {
        // Seeding happens on every call, which writes when a suggested name is absent, so this
        // method cannot run in a read-only transaction.
        seedSuggestionsIfEmpty();
        return tagRepository.findAllByOrderByNameAsc().stream().map(this::toDto).toList();
    }

    /** The global keyboard-shortcut settings row. */
    @Transactional
    public TagSettingsDto settings() {
        // The first read creates the row with shortcuts enabled, so callers always receive a value
        // rather than an empty result.
        return toDto(settingsOrCreate());
    }

    /** Toggles the global keyboard-shortcut feature. */
    public TagSettingsDto updateSettings(Boolean shortcutsEnabled) {
        TagSettings row = settingsOrCreate();
        // A null flag leaves the toggle as it was, but the row is still stamped and saved, so the
        // call records who last touched the settings.
        if (shortcutsEnabled != null) {
            row.setShortcutsEnabled(shortcutsEnabled);
        }
        row.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        row.setUpdatedBy(identityProvider.currentIdentity().actorLabel());
        settingsRepository.save(row);
        return toDto(row);
    }

    /** Adds an examiner-defined tag. */
    public TagDefinitionDto create(TagUpsertRequest request) {
        // The body and the name are checked before the shortcut, so a request with both a bad name
        // and a taken shortcut reports the name.
        require(request != null, "A tag definition body is required");
        String name = cleanName(request.getName());
        // The name match ignores case, so "Financial fraud" is refused when "Financial Fraud"
        // exists.
        require(tagRepository.findByNameIgnoreCase(name).isEmpty(),
                "A tag named \"" + name + "\" already exists");
        // The shortcut is normalized before the clash lookup so the query and the stored value use
        // the same form.
        String shortcut = ShortcutFormat.normalize(request.getShortcut());
        // A shortcut another tag already holds is refused, as in update and setShortcut.
        List<TagDefinition> clash = shortcut == null ? List.of() : tagRepository.findByShortcutIgnoreCase(shortcut);
        // The lookup has no id to exclude because the new row has no id yet; update and
        // setShortcut use findConflictingShortcut with the tag's own id instead.
        if (!clash.isEmpty()) {
            throw new IllegalArgumentException("\"" + shortcut
                    + "\" is already assigned to \"" + clash.get(0).getName() + "\"");
        }

        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        String actor = identityProvider.currentIdentity().actorLabel();
        // Unset fields get defaults: a missing enabled flag means enabled, colour falls back to
        // the grey default in normalizeColor, mode to APPLY, and suggested is always false for
        // examiner-created tags.
        TagDefinition row = TagDefinition.builder()
                .name(name)
                .description(trimTo(request.getDescription(), 500))
                .color(normalizeColor(request.getColor()))
                .shortcut(shortcut)
                .enabled(request.getEnabled() == null || request.getEnabled())
                .shortcutMode(normalizeMode(request.getShortcutMode()))
                .suggested(false)
                .createdAt(now)
                .updatedAt(now)
                .createdBy(actor)
                .updatedBy(actor)
                .build();
        TagDefinition saved = tagRepository.save(row);

        // The event carries no evidence or case because a tag definition is not tied to one
        // registration.
        audit("TAG_DEFINITION_CREATED",
                "tag:" + saved.getTagId(), saved.getName(), null);
        return toDto(saved);
    }

    /** Renames or recolours a tag, or toggles it, without changing stored assignments. */
    public TagDefinitionDto update(Long tagId, TagUpsertRequest request) {
        // The tag must exist before the body is examined, so an unknown id reports "not found"
        // even when the body is null.
        TagDefinition row = requireTag(tagId);
        require(request != null, "A tag definition body is required");
        // A null or blank name leaves the current name; only a non-blank name is cleaned and
        // checked.
        if (request.getName() != null && !request.getName().isBlank()) {
            String name = cleanName(request.getName());
            Optional<TagDefinition> clash = tagRepository.findByNameIgnoreCase(name);
            // A clash with the same tag is allowed, so a case-only rename such as "threatening" to
            // "Threatening" succeeds.
            require(clash.isEmpty() || clash.get().getTagId().equals(tagId),
                    "A tag named \"" + name + "\" already exists");
            row.setName(name);
        }
        // Each field is applied only when the request carries it, so a request with just a colour
        // changes only the colour; an all-blank description becomes null through trimTo and clears
        // the stored one.
        if (request.getDescription() != null) {
            row.setDescription(trimTo(request.getDescription(), 500));
        }
        if (request.getColor() != null) {
            row.setColor(normalizeColor(request.getColor()));
        }
        if (request.getEnabled() != null) {
            row.setEnabled(request.getEnabled());
        }
        if (request.getShortcutMode() != null) {
            row.setShortcutMode(normalizeMode(request.getShortcutMode()));
        }
        // A non-null shortcut that normalizes to null clears the stored shortcut, while a null one
        // leaves it untouched.
        if (request.getShortcut() != null) {
            row.setShortcut(assignShortcut(row, request.getShortcut()));
        }
        row.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        row.setUpdatedBy(identityProvider.currentIdentity().actorLabel());
        TagDefinition saved = tagRepository.save(row);
        // Audit uses the saved name, so a rename is logged under the new name.
        audit("TAG_DEFINITION_UPDATED", "tag:" + tagId, saved.getName(), null);
        return toDto(saved);
    }

    /** Deletes a tag from the library. */
    public void delete(Long tagId) {
        TagDefinition row = requireTag(tagId);
        // The name is read before deletion so the audit event can still show it.
        String name = row.getName();
        tagRepository.delete(row);
        audit("TAG_DEFINITION_DELETED", "tag:" + tagId, name, null);
    }

    /** Assigns or replaces a tag's shortcut; a value that normalizes to null removes it. */
    public TagDefinitionDto setShortcut(Long tagId, String shortcut) {
        TagDefinition row = requireTag(tagId);
        // Unlike create, the conflict query excludes this tag's own id, so re-saving a tag's
        // current shortcut is not a clash.
        String normalized = ShortcutFormat.normalize(shortcut);
        if (normalized != null) {
            List<TagDefinition> clash = tagRepository.findConflictingShortcut(normalized, tagId);
            if (!clash.isEmpty()) {
                throw new IllegalArgumentException("\"" + normalized
                        + "\" is already assigned to \"" + clash.get(0).getName() + "\"");
            }
        }
        row.setShortcut(normalized);
        row.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        row.setUpdatedBy(identityProvider.currentIdentity().actorLabel());
        TagDefinition saved = tagRepository.save(row);
        audit("TAG_SHORTCUT_CHANGED", "tag:" + tagId,
                saved.getName() + " -> " + (normalized == null ? "(none)" : normalized), null);
        return toDto(saved);
    }

    /** Gives the suggested tags default shortcuts, skipping any slot that is already taken. */
    public List<TagDefinitionDto> resetShortcuts() {
        seedSuggestionsIfEmpty();
        List<TagDefinition> all = tagRepository.findAllByOrderByNameAsc();
        // The taken set starts with every existing shortcut in lower case, including the suggested
        // tags' own current ones, so a slot freed by reassignment is never reused in the same
        // pass.
        Set<String> taken = new LinkedHashSet<>();
        for (TagDefinition row : all) {
            if (row.getShortcut() != null) {
                taken.add(row.getShortcut().toLowerCase(Locale.ROOT));
            }
        }
        // Slots count up from 1 for each suggested tag in name order. With Ctrl+Alt+1 held by an
        // examiner tag, the first suggested tag ("Confidential") gets Ctrl+Alt+2 and the next gets
        // Ctrl+Alt+3.
        int slot = 1;
        for (TagDefinition row : all) {
            // Examiner-created tags keep their shortcuts; only rows flagged suggested are given
            // new ones.
            if (!Boolean.TRUE.equals(row.getSuggested())) {
                continue;
            }
            String candidate;
            do {
                candidate = "Ctrl+Alt+" + (slot++);
            } while (taken.contains(candidate.toLowerCase(Locale.ROOT)));
            // If ShortcutFormat.normalize rejects the candidate the loop stops, and the remaining
            // suggested tags keep whatever shortcut they had.
            if (candidate.startsWith("Ctrl+Alt+") && ShortcutFormat.normalize(candidate) == null) {
                break;
            }
            row.setShortcut(candidate);
            // The new shortcut is added to the taken set so a later suggested tag in this pass
            // cannot receive it.
            taken.add(candidate.toLowerCase(Locale.ROOT));
            row.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
            row.setUpdatedBy(identityProvider.currentIdentity().actorLabel());
        }
        // All rows are saved, including those left unchanged, and the list is then rebuilt through
        // list(), which seeds again before reading.
        tagRepository.saveAll(all);
        audit("TAG_SHORTCUTS_RESET", "tags", "Suggested defaults restored", null);
        return list();
    }

    // ------------------------------------------------------------------
    // Record assignments
    // ------------------------------------------------------------------

    /** Every tag assignment on one evidence registration. */
    @Transactional(readOnly = true)
    public List<RecordTagDto> assignmentsFor(Long registrationId) {
        require(registrationId != null, "registrationId is required");
        // The registration itself is not checked to exist; an unknown id returns an empty list.
        return recordTagRepository.findByRegistrationId(registrationId).stream()
                .map(this::toDto).toList();
    }

    /** Every tag on one record. */
    @Transactional(readOnly = true)
    public List<RecordTagDto> assignmentsForRecord(Long recordId) {
        require(recordId != null, "recordId is required");
        return recordTagRepository.findByArtifactRecord_RecordId(recordId).stream()
                .map(this::toDto).toList();
    }

    /**
     * Applies one or more tags to a record selection or to a whole artifact
     * category within one evidence registration.
     *
     * <p>The record set is resolved server-side. A record id that does not exist
     * or belongs to another registration is counted as an out-of-scope rejection
     * and never tagged; a whole-artifact request resolves its records from the
     * registration and category, and a scope that resolves to no records is
     * rejected. Assignments that already exist are skipped.</p>
     */
    public TagBulkResultDto assign(TagAssignRequest request) {
        require(request != null, "A tag assignment body is required");
        Long registrationId = request.getRegistrationId();
        require(registrationId != null, "registrationId is required");
        // Tags are loaded and limited before the scope is examined, so an unknown tag id fails the
        // whole request before any record is looked up.
        List<TagDefinition> tags = requireTags(request.getTagIds());

        // A blank category counts as no category, so the request then needs record ids.
        boolean artifactScope = request.getCategory() != null && !request.getCategory().isBlank();
        require(artifactScope || (request.getRecordIds() != null && !request.getRecordIds().isEmpty()),
                "Either recordIds or a confirmed artifact category is required");
        require(!artifactScope || request.getRecordIds() == null || request.getRecordIds().isEmpty(),
                "Choose either a record selection or the whole artifact, not both");
        for (TagDefinition tag : tags) {
            // Any disabled tag in the set aborts the request; no partial assignment is made for
            // the enabled ones.
            require(Boolean.TRUE.equals(tag.getEnabled()),
                    "\"" + tag.getName() + "\" is disabled and cannot be assigned");
        }

        // Resolve the record set server-side.
        Set<Long> scopeIds = new LinkedHashSet<>();
        // The category is trimmed here and the trimmed value is used for the lookup, the audit
        // source and the result.
        String category = artifactScope ? request.getCategory().trim() : null;
        long rejected = 0;
        if (artifactScope) {
            // A category the registration does not carry resolves to zero rows
            // and is rejected below.
            scopeIds.addAll(recordRepository.findRecordIdsByRegistrationAndCategory(registrationId, category));
        } else {
            // Record ids are collected in a LinkedHashSet, so duplicates collapse and the request
            // order is kept. For ids [5, 5, 9, 12] where 12 belongs to another registration, the
            // scope is {5, 9} and one rejection is counted.
            for (Long recordId : request.getRecordIds()) {
                ArtifactRecord record = recordRepository.findById(recordId).orElse(null);
                // A missing record and a record from another registration are treated alike:
                // counted and never tagged.
                if (record == null || !registrationId.equals(record.getRegistration().getRegistrationId())) {
                    rejected++;
                    continue;
                }
                scopeIds.add(recordId);
            }
        }
        // The message tells the two empty cases apart: some ids were rejected, or the request
        // matched nothing at all, such as an unknown category.
        require(!scopeIds.isEmpty(), rejected > 0
                ? "No record in this evidence matched the requested scope"
                : "The selected scope contains no records");

        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        String actor = identityProvider.currentIdentity().actorLabel();
        // One note, cut to 4000 characters, and one timestamp are shared by every assignment
        // created in this call.
        String note = trimTo(request.getNote(), 4000);
        List<RecordTag> created = new ArrayList<>();
        long skipped = 0;
        // A list copy of the scope is used for the per-tag passes so both loops iterate the same
        // ordered ids.
        List<Long> ids = new ArrayList<>(scopeIds);

        for (TagDefinition tag : tags) {
            // The count is not used; existence is checked per record below.
            recordTagRepository.countExisting(ids, tag.getTagId());
            // Each tag is checked against every record in scope. With scope {5, 9}, two tags, and
            // 5 already carrying the first tag, the result is 3 created and 1 skipped.
            for (Long recordId : ids) {
                if (!recordTagRepository.findByArtifactRecord_RecordIdAndTag_TagId(
                        recordId, tag.getTagId()).isEmpty()) {
                    skipped++;
                    continue;
                }
                // The record is loaded again here; a record that cannot be found at this point
                // adds to the rejection count rather than failing the request.
                ArtifactRecord record = recordRepository.findById(recordId).orElse(null);
                if (record == null) {
                    rejected++;
                    continue;
                }
                created.add(recordTagRepository.save(RecordTag.builder()
                        .artifactRecord(record)
                        .tag(tag)
                        .note(note)
                        .assignedBy(actor)
                        .createdAt(now)
                        .updatedAt(now)
                        .build()));
            }
        }

        // One event covers the whole call, whatever the number of tags and records; the source is
        // "category:<name>" or "records:<scope size>", and the result lists the tag names.
        auditForRegistration(registrationId,
                artifactScope ? "TAG_ASSIGNED_ARTIFACT" : "TAG_ASSIGNED_RECORDS",
                artifactScope ? "category:" + category : "records:" + scopeIds.size(),
                describeTags(tags),
                artifactScope
                        ? "Tag applied to every record of " + category
                        : "Tag applied to " + scopeIds.size() + " selected record(s).");

        // recordsInScope is the size of the resolved scope, not the number of ids sent, so the
        // example above reports 2.
        return TagBulkResultDto.builder()
                .scope(artifactScope ? "ARTIFACT" : "RECORDS")
                .category(category)
                .recordsInScope(scopeIds.size())
                .assignmentsCreated(created.size())
                .assignmentsSkippedAsExisting(skipped)
                .recordsOutsideScopeRejected(rejected)
                .tagIds(tags.stream().map(TagDefinition::getTagId).toList())
                .assignments(created.stream().map(this::toDto).toList())
                .build();
    }

    /**
     * Removes tags from a selection within one evidence registration. Removal
     * deletes the relation only and never alters the underlying record.
     */
    public long unassign(Long registrationId, List<Long> recordIds, List<Long> tagIds) {
        require(registrationId != null, "registrationId is required");
        require(recordIds != null && !recordIds.isEmpty(), "recordIds is required");
        require(tagIds != null && !tagIds.isEmpty(), "tagIds is required");
        // Every assignment on the registration is loaded and filtered in memory, so record ids
        // from another registration can never match and are silently ignored.
        List<RecordTag> rows = recordTagRepository.findByRegistrationId(registrationId);
        long removed = 0;
        for (RecordTag row : rows) {
            ArtifactRecord record = row.getArtifactRecord();
            // A row is removed only when both its record and its tag are in the requested lists;
            // other tags on the same record stay.
            if (record != null && recordIds.contains(record.getRecordId())
                    && tagIds.contains(row.getTag().getTagId())) {
                recordTagRepository.delete(row);
                removed++;
            }
        }
        // The source counts the requested record ids while the description gives the number
        // actually removed; a call that matches nothing still logs an event and returns 0.
        auditForRegistration(registrationId, "TAG_REMOVED",
                "records:" + recordIds.size(),
                describeTagIds(tagIds),
                removed + " tag assignment(s) removed; the records are unchanged.");
        return removed;
    }

    /** Removes one assignment by id. */
    public void removeAssignment(Long recordTagId) {
        // An unknown id fails before anything is deleted or logged.
        RecordTag row = recordTagRepository.findById(recordTagId).orElseThrow(
                () -> new IllegalArgumentException("Tag assignment not found: " + recordTagId));
        // The record is taken before deletion because the audit needs its registration and id
        // afterwards.
        ArtifactRecord record = row.getArtifactRecord();
        recordTagRepository.delete(row);
        auditForRegistration(record.getRegistration().getRegistrationId(), "TAG_REMOVED",
                "record:" + record.getRecordId(), row.getTag().getName(),
                "Tag assignment removed; the underlying record is unchanged.");
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private TagSettings settingsOrCreate() {
        // The settings are a single row with id 1; the first access creates it with shortcuts
        // enabled and the current actor as updater.
        return settingsRepository.findById(1).orElseGet(() -> settingsRepository.save(
                TagSettings.builder()
                        .settingsId(1)
                        .shortcutsEnabled(true)
                        .updatedAt(OffsetDateTime.now(ZoneOffset.UTC))
                        .updatedBy(identityProvider.currentIdentity().actorLabel())
                        .build()));
    }

    /**
     * Seeds any missing suggested defaults, giving them free shortcuts from
     * Ctrl+Alt+7 upwards. Existing entries are matched case-insensitively and
     * never duplicated.
     */
    private void seedSuggestionsIfEmpty() {
        // All missing defaults share one timestamp and actor, and are saved together at the end.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        String actor = identityProvider.currentIdentity().actorLabel();
        List<TagDefinition> missing = new ArrayList<>();
        // Slots only advance for defaults actually created and past slots already held. If the
        // first two defaults already exist, the other five get Ctrl+Alt+7 to Ctrl+Alt+11.
        int slot = 1;
        for (String[] suggestion : SUGGESTED) {
            // A suggested name already present in any case is skipped without consuming a slot.
            if (tagRepository.findByNameIgnoreCase(suggestion[0]).isPresent()) {
                continue;
            }
            // A slot another tag already holds is passed over.
            while (!tagRepository.findByShortcutIgnoreCase("Ctrl+Alt+" + (slot + 6)).isEmpty()) {
                slot++;
            }
            missing.add(TagDefinition.builder()
                    .name(suggestion[0])
                    .description(suggestion[1])
                    .color(suggestion[2])
                    .shortcut("Ctrl+Alt+" + (slot + 6))
                    .enabled(true)
                    .shortcutMode("APPLY")
                    .suggested(true)
                    .createdAt(now)
                    .updatedAt(now)
                    .createdBy(actor)
                    .updatedBy(actor)
                    .build());
            slot++;
        }
        // Nothing is written when every default already exists, so repeated calls to list() are
        // read-only in effect.
        if (!missing.isEmpty()) {
            tagRepository.saveAll(missing);
        }
    }

    /**
     * Returns null for input that normalizes to null, which update stores as "no shortcut"; a
     * taken shortcut throws instead of returning.
     */
    private String assignShortcut(TagDefinition row, String raw) {
        String normalized = ShortcutFormat.normalize(raw);
        if (normalized == null) {
            return null;
        }
        // The tag's own id is excluded so keeping its current shortcut does not count as a
        // conflict.
        List<TagDefinition> clash = tagRepository.findConflictingShortcut(normalized, row.getTagId());
        if (!clash.isEmpty()) {
            throw new IllegalArgumentException("\"" + normalized
                    + "\" is already assigned to \"" + clash.get(0).getName() + "\"");
        }
        return normalized;
    }

    private TagDefinition requireTag(Long tagId) {
        // A null id fails with "tagId is required" rather than reaching the repository.
        require(tagId != null, "tagId is required");
        return tagRepository.findById(tagId).orElseThrow(
                () -> new IllegalArgumentException("Tag definition not found: " + tagId));
    }

    /**
     * Tags are returned in request order and duplicates are not removed; the first unknown id
     * aborts with "not found".
     */
    private List<TagDefinition> requireTags(List<Long> tagIds) {
        require(tagIds != null && !tagIds.isEmpty(), "At least one tag must be chosen");
        require(tagIds.size() <= MAX_TAGS_PER_ASSIGN, "Choose at most " + MAX_TAGS_PER_ASSIGN + " tags at once");
        List<TagDefinition> tags = new ArrayList<>();
        for (Long id : tagIds) {
            tags.add(requireTag(id));
        }
        return tags;
    }

    /**
     * A null or blank colour becomes the default grey; otherwise a hash followed by three to eight
     * hex digits is required and stored in lower case, so " #2F81F7 " becomes "#2f81f7" and "#12"
     * is refused.
     */
    private String normalizeColor(String color) {
        if (color == null || color.isBlank()) {
            return "#8b949e";
        }
        String value = color.trim();
        require(value.matches("^#[0-9a-fA-F]{3,8}$"), "color must be a hex value such as #2f81f7");
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Blank means APPLY; other input is trimmed and upper-cased before the check, so " picker " is
     * stored as "PICKER".
     */
    private String normalizeMode(String mode) {
        if (mode == null || mode.isBlank()) {
            return "APPLY";
        }
        String value = mode.trim().toUpperCase(Locale.ROOT);
        require("APPLY".equals(value) || "PICKER".equals(value), "shortcutMode must be APPLY or PICKER");
        return value;
    }

    /**
     * The 80-character limit applies after trimming, so surrounding spaces do not count toward it.
     */
    private String cleanName(String name) {
        require(name != null && !name.isBlank(), "A tag name is required");
        String value = name.trim();
        require(value.length() <= 80, "A tag name must be 80 characters or fewer");
        return value;
    }

    /**
     * Blank input becomes null rather than an empty string; longer text is cut, so a 600-character
     * description keeps its first 500 characters.
     */
    private String trimTo(String value, int max) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    /**
     * Names are sorted before joining, so the audit text does not depend on request order, for
     * example "Confidential, Threatening"; an empty list yields "".
     */
    private String describeTags(List<TagDefinition> tags) {
        return tags.stream().map(TagDefinition::getName)
                .sorted(Comparator.naturalOrder())
                .reduce((a, b) -> a + ", " + b).orElse("");
    }

    /**
     * The ids are sorted as strings, not numbers, so [9, 10] is written as "10, 9".
     */
    private String describeTagIds(List<Long> tagIds) {
        return tagIds.stream().map(String::valueOf)
                .sorted(Comparator.naturalOrder())
                .reduce((a, b) -> a + ", " + b).orElse("");
    }

    /** Writes a chain-of-custody event against the registration's evidence and case. */
    private void auditForRegistration(Long registrationId, String action, String source,
                                      String result, String description) {
        // A null registration logs an event with no evidence or case attached.
        if (registrationId == null) {
            chainOfCustodyService.logEvent(null, null, action, source, null, null, result, description);
            return;
        }
        // If the registration cannot be found, no event is written at all.
        registrationRepository.findById(registrationId).ifPresent(registration -> {
            Evidence evidence = registration.getEvidenceEntity();
            chainOfCustodyService.logEvent(evidence, evidence.getCaseEntity(), action, source, null, null,
                    result, description);
        });
    }

    /**
     * Used for library and settings changes, which belong to no evidence or case.
     */
    private void audit(String action, String source, String result, String description) {
        chainOfCustodyService.logEvent(null, null, action, source, null, null, result, description);
    }

    /**
     * Timestamps are turned into ISO-8601 strings through OffsetDateTime.toString, and a missing
     * timestamp stays null.
     */
    private TagSettingsDto toDto(TagSettings row) {
        return TagSettingsDto.builder()
                .shortcutsEnabled(row.getShortcutsEnabled())
                .updatedAt(row.getUpdatedAt() == null ? null : row.getUpdatedAt().toString())
                .updatedBy(row.getUpdatedBy())
                .build();
    }

    /**
     * Carries both enabled and disabled state and the suggested flag, so clients can tell seeded
     * defaults from examiner tags.
     */
    private TagDefinitionDto toDto(TagDefinition row) {
        return TagDefinitionDto.builder()
                .tagId(row.getTagId())
                .name(row.getName())
                .description(row.getDescription())
                .color(row.getColor())
                .shortcut(row.getShortcut())
                .enabled(row.getEnabled())
                .shortcutMode(row.getShortcutMode())
                .suggested(row.getSuggested())
                .createdAt(row.getCreatedAt() == null ? null : row.getCreatedAt().toString())
                .updatedAt(row.getUpdatedAt() == null ? null : row.getUpdatedAt().toString())
                .createdBy(row.getCreatedBy())
                .updatedBy(row.getUpdatedBy())
                .build();
    }

    /**
     * Registration id comes through the record, so an assignment whose record is null cannot be
     * converted here.
     */
    private RecordTagDto toDto(RecordTag row) {
        ArtifactRecord record = row.getArtifactRecord();
        TagDefinition tag = row.getTag();
        return RecordTagDto.builder()
                .recordTagId(row.getRecordTagId())
                .recordId(record.getRecordId())
                .registrationId(record.getRegistration().getRegistrationId())
                .tagId(tag.getTagId())
                .tagName(tag.getName())
                .tagColor(tag.getColor())
                .note(row.getNote())
                .assignedBy(row.getAssignedBy())
                .createdAt(row.getCreatedAt() == null ? null : row.getCreatedAt().toString())
                .updatedAt(row.getUpdatedAt() == null ? null : row.getUpdatedAt().toString())
                .build();
    }

    /**
     * Every validation failure in this service surfaces as an IllegalArgumentException carrying
     * the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
