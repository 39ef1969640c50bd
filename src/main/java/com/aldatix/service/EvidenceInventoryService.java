/*
 * Inventories one registration's stored evidence artefact and serves read views over the resulting
 * cache of DiscoveredFile rows. runInventory resolves the artefact and walks it up to a file cap,
 * classifying and hashing each regular file into rows keyed by relative path. It then sweeps
 * unseen rows that no artifact record references, saves the batch, logs a custody event and
 * returns a summary. The read methods depend on that cache having been built: paged listings,
 * category counts, and a profile that adds filename-pattern hints from ad-hoc JPQL. When the
 * artefact is a ZIP by both name and leading signature, further methods return an archive summary
 * or a page of its entries.
 */
package com.aldatix.service;

import com.aldatix.domain.DiscoveredFile;
import com.aldatix.domain.Evidence;
import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.dto.CategoryCountDto;
import com.aldatix.dto.DiscoveredFileDto;
import com.aldatix.dto.EvidenceProfileDto;
import com.aldatix.dto.InventorySummaryDto;
import com.aldatix.repository.ArtifactRecordRepository;
import com.aldatix.repository.DiscoveredFileRepository;
import com.aldatix.repository.InvestigationEvidenceRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the passive inventory cache for one {@link InvestigationEvidence}
 * registration: a read-only recursive walk of the stored artefact recording
 * every file with a size, modified time, a magic-byte type and a SHA-256.
 *
 * <p><b>Read-only.</b> The service never opens a file for write and walks
 * with {@code Files.walk}, which does not follow symbolic links by default.
 * Every completed walk is audited into the case chain of custody.</p>
 *
 * <p><b>Cache semantics.</b> A run upserts by {@code (registration, relPath)};
 * any previous row whose relative path was not seen in the current walk is
 * swept away, <em>except</em> rows an {@code ArtifactRecord} still points
 * to — those are never deleted implicitly.</p>
 */
@Service
@Transactional
public class EvidenceInventoryService {

    /** Hard cap on walked files so a pathological image cannot run forever. */
    static final int MAX_FILES = 50_000;

    /**
     * Collaborators are injected once through the constructor and never reassigned; the
     * repositories back every read and write in this class.
     */
    private final InvestigationEvidenceRepository registrationRepository;
    private final DiscoveredFileRepository fileRepository;
    private final ArtifactRecordRepository recordRepository;
    private final HashService hashService;
    private final ChainOfCustodyService chainOfCustodyService;
    private final ArchiveProfilerService archiveProfilerService;

    /**
     * Used only by hint, whose query text depends on how many filename patterns a hint passes, so
     * it cannot be a fixed repository method.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public EvidenceInventoryService(InvestigationEvidenceRepository registrationRepository,
                                    DiscoveredFileRepository fileRepository,
                                    ArtifactRecordRepository recordRepository,
                                    HashService hashService,
                                    ChainOfCustodyService chainOfCustodyService,
                                    ArchiveProfilerService archiveProfilerService) {
        this.registrationRepository = registrationRepository;
        this.fileRepository = fileRepository;
        this.recordRepository = recordRepository;
        this.hashService = hashService;
        this.chainOfCustodyService = chainOfCustodyService;
        this.archiveProfilerService = archiveProfilerService;
    }

    /**
     * Walks (or re-walks) the evidence artefact and refreshes the cache.
     *
     * <p>An evidence record with no stored artefact yields an explicit empty
     * result rather than an error: the cache is cleared of unpromoted rows and
     * the summary says why.</p>
     */
    public InventorySummaryDto runInventory(Long registrationId) {
        // Rejects a missing id before any repository call, so the caller gets a clear message
        // rather than a lookup error.
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));
        Evidence evidence = registration.getEvidenceEntity();

        // A null path and a path that no longer exists on disk are handled alike by the
        // no-artefact branch below.
        Path root = resolveStoredArtefact(evidence);
        if (root == null || !Files.exists(root)) {
            // Nothing on disk to walk; reconcile the cache to "nothing promoted".
            sweepOrphans(registrationId, Set.of());
            // The counts describe the walk, not the cache, so they are zero even though
            // sweepOrphans may have kept rows that artifact records still reference.
            return InventorySummaryDto.builder()
                    .registrationId(registrationId).evidenceId(evidence.getEvidenceId())
                    .files(0).bytes(0).unreadable(0).truncated(false).noArtefact(true)
                    .detail("No stored artefact to walk; the evidence record reports "
                            + evidence.getIntegrityStatus() + ".")
                    .build();
        }

        // Existing rows indexed by relative path; with duplicates, putIfAbsent keeps the first in
        // ascending path order, and later duplicates are neither updated nor swept because their
        // path ends up in seen.
        Map<String, DiscoveredFile> known = new LinkedHashMap<>();
        for (DiscoveredFile df : fileRepository.findByRegistration_RegistrationIdOrderByRelPathAsc(registrationId)) {
            known.putIfAbsent(df.getRelPath(), df);
        }

        // Collects every created or updated row; nothing is written until the sweep has run, so a
        // failed walk leaves the cache as it was.
        List<DiscoveredFile> batch = new ArrayList<>();
        // Each visited relative path, whatever its outcome; its size enforces the cap and it is
        // the keep-list passed to sweepOrphans.
        Set<String> seen = new LinkedHashSet<>();
        long bytes = 0;
        long unreadable = 0;
        boolean truncated = false;

        // Files.walk yields the root itself too, so a single-file artefact produces exactly one
        // regular-file entry; try-with-resources releases the directory handles the stream holds.
        try (Stream<Path> walk = Files.walk(root)) {
            Iterator<Path> it = walk.filter(Files::isRegularFile).iterator();
            while (it.hasNext()) {
                // The cap is tested before taking the next path, so at most MAX_FILES files are
                // processed: with exactly 50,000 files the loop ends normally and truncated stays
                // false, with 50,001 it stops after 50,000 and sets truncated.
                if (seen.size() >= MAX_FILES) {
                    truncated = true;
                    break;
                }
                Path p = it.next();
                // Relativising the root against itself gives an empty path, so a single-file root
                // uses its file name instead; root /store/img.zip gives "img.zip", and a Windows
                // "sub\x.db" is stored as "sub/x.db".
                String rel = (p.equals(root) ? p.getFileName() : root.relativize(p)).toString().replace('\\', '/');
                // Recorded before any metadata read, so unreadable files still count toward the
                // cap and their rows are protected from the sweep.
                seen.add(rel);

                Long size = null;
                OffsetDateTime modifiedAt = null;
                // If size or modified time cannot be read, the row keeps only its path with status
                // UNREADABLE, is neither classified nor hashed, and adds nothing to bytes; the
                // time is normalised to UTC.
                try {
                    size = Files.size(p);
                    modifiedAt = OffsetDateTime.ofInstant(
                            Files.getLastModifiedTime(p).toInstant(),
                            ZoneOffset.UTC);
                } catch (IOException e) {
                    unreadable++;
                    batch.add(upsert(known, registration, rel, null, null, null, null, null,
                            "UNREADABLE"));
                    continue;
                }

                FileTypeSniffer.Classification cls;
                try {
                    // Only a RuntimeException is caught here; it downgrades this one file to
                    // OTHER_UNKNOWN with UNKNOWN detection instead of aborting the whole walk.
                    cls = FileTypeSniffer.classify(p, p.getFileName().toString());
                } catch (RuntimeException e) {
                    cls = new FileTypeSniffer.Classification(FileTypeSniffer.Category.OTHER_UNKNOWN,
                            FileTypeSniffer.DetectionMethod.UNKNOWN);
                }

                String sha256 = null;
                String status = "OK";
                // A hashing failure keeps the row with a null digest and status HASH_FAILED, and
                // its size is still added to bytes.
                try {
                    sha256 = hashService.calculateSha256(p);
                } catch (Exception e) {
                    status = "HASH_FAILED";
                }
                // The sum covers every file whose metadata was read, including those whose hash
                // failed.
                bytes += size == null ? 0 : size;
                batch.add(upsert(known, registration, rel, size, modifiedAt,
                        cls.category().name(), cls.method().name(), sha256, status));
            }
        } catch (IOException e) {
            // Raised before the sweep or save, so an exception here leaves no rows deleted or
            // written.
            throw new IllegalStateException("Inventory walk failed for registration "
                    + registrationId + ": " + e.getMessage());
        }

        // Sweep before saving: new rows are not yet persisted and so are absent from the sweep
        // query, while every path in seen is kept.
        sweepOrphans(registrationId, seen);
        // Persists the updated existing rows and the newly built ones together.
        fileRepository.saveAll(batch);

        // batch.size() includes UNREADABLE rows, and the outcome is PARTIAL only when the cap cut
        // the walk short.
        chainOfCustodyService.logEvent(evidence, evidence.getCaseEntity(),
                "INVESTIGATION_INVENTORY_COMPLETED",
                "evidence:" + evidence.getEvidenceNumber(), null, null,
                truncated ? "PARTIAL" : "COMPLETE",
                "Inventoried " + batch.size() + " file(s)"
                        + (truncated ? " (truncated at cap)" : "")
                        + "; original artefact untouched.");

        // Each path added to seen yields exactly one upsert, so files equals the number of paths
        // walked.
        return InventorySummaryDto.builder()
                .registrationId(registrationId).evidenceId(evidence.getEvidenceId())
                .files(batch.size()).bytes(bytes).unreadable(unreadable)
                .truncated(truncated).noArtefact(false)
                .detail(truncated
                        ? "Walk stopped at the file cap; the cache is explicitly partial."
                        : "Stored copy walked read-only; symlinks not followed.")
                .build();
    }

    /** Paged listing. {@code magicType} optionally filters by detected category. */
    @Transactional(readOnly = true)
    public List<DiscoveredFileDto> listFiles(Long registrationId, int limit, int offset) {
        // Passing a null type selects the unfiltered repository query.
        return listFiles(registrationId, limit, offset, null);
    }

    @Transactional(readOnly = true)
    public List<DiscoveredFileDto> listFiles(Long registrationId, int limit, int offset,
                                             String magicType) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (!registrationRepository.existsById(registrationId)) {
            throw new IllegalArgumentException("Registration not found: " + registrationId);
        }
        // The limit is clamped to 1..1000 and the offset is turned into a page index by integer
        // division, so it rounds down to a page boundary: limit 50 with offset 120 gives page 2,
        // rows 100 to 149.
        int size = Math.min(Math.max(limit, 1), 1000);
        int start = Math.max(offset, 0);
        // A blank type means no filter; otherwise the trimmed text is matched against the stored
        // magic type through the derived equality query.
        String category = (magicType == null || magicType.isBlank()) ? null : magicType.trim();
        var pr = PageRequest.of(start / size, size);
        Page<DiscoveredFile> pageResult = category == null
                ? fileRepository.findByRegistration_RegistrationIdOrderByRelPathAsc(registrationId, pr)
                : fileRepository.findByRegistration_RegistrationIdAndMagicTypeOrderByRelPathAsc(
                        registrationId, category, pr);
        return pageResult
                .map(this::toFileDto)
                .toList();
    }

    /**
     * Stored-type category counts over the whole (reconciled) cache, keyed by the
     * stored magic type; rows without a type are counted as "UNCATEGORISED".
     *
     * <p>Computed from the repository aggregate, not from a file walk, so it reflects
     * the full inventory rather than a page and stays read-only against the store.</p>
     */
    @Transactional(readOnly = true)
    public List<CategoryCountDto> fileCategoryCounts(Long registrationId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (!registrationRepository.existsById(registrationId)) {
            throw new IllegalArgumentException("Registration not found: " + registrationId);
        }
        List<CategoryCountDto> counts = new ArrayList<>();
        // Each aggregate row holds the type first and the count second; a null count is read as
        // zero and a null type is reported under the UNCATEGORISED label.
        for (Object[] row : fileRepository.summarizeByMagicType(registrationId)) {
            String category = row[0] == null ? null : String.valueOf(row[0]);
            long count = row[1] == null ? 0L : ((Number) row[1]).longValue();
            counts.add(new CategoryCountDto(category == null ? "UNCATEGORISED" : category, count));
        }
        return counts;
    }

    /**
     * The modified time is rendered with OffsetDateTime.toString, ISO-8601 form with a Z offset
     * for the UTC values the walk stores.
     */
    private DiscoveredFileDto toFileDto(DiscoveredFile f) {
        return DiscoveredFileDto.builder()
                .fileId(f.getFileId()).relPath(f.getRelPath())
                .fileSize(f.getFileSize())
                .modifiedAt(f.getModifiedAt() == null ? null : f.getModifiedAt().toString())
                .magicType(f.getMagicType()).detection(f.getDetection())
                .sha256(f.getSha256()).status(f.getStatus())
                .build();
    }

    /**
     * Same resolver that archiveBlock, storedZipArchive and profileEntries call directly.
     */
    private Path resolveStoredArtefact(Evidence evidence) {
        return StoredArtefactResolver.resolve(evidence);
    }

    /** Creates or updates the cache row in place (keeping the existing row's identity). */
    private DiscoveredFile upsert(Map<String, DiscoveredFile> known,
                                  InvestigationEvidence registration, String rel, Long size,
                                  OffsetDateTime modifiedAt, String magicType, String detection,
                                  String sha256, String status) {
        // Every field is overwritten, including with nulls for an UNREADABLE file, so a stale hash
        // or type from an earlier walk is not kept beside a new status.
        DiscoveredFile existing = known.get(rel);
        if (existing != null) {
            existing.setFileSize(size);
            existing.setModifiedAt(modifiedAt);
            existing.setMagicType(magicType);
            existing.setDetection(detection);
            existing.setSha256(sha256);
            existing.setStatus(status);
            return existing;
        }
        DiscoveredFile created = DiscoveredFile.builder()
                .registration(registration)
                .relPath(rel)
                .fileSize(size)
                .modifiedAt(modifiedAt)
                .magicType(magicType)
                .detection(detection)
                .sha256(sha256)
                .status(status)
                .build();
        // Registering the new row means a repeated relative path within the same walk reuses this
        // object instead of building a second row.
        known.put(rel, created);
        return created;
    }

    /** Removes cache rows no longer on disk, sparing any still-promoted artifact. */
    private void sweepOrphans(Long registrationId, Set<String> seen) {
        // Reads the registration's rows afresh and issues one existence query per unseen row to
        // check for an artifact record reference.
        List<DiscoveredFile> orphans = new ArrayList<>();
        for (DiscoveredFile df : fileRepository.findByRegistration_RegistrationIdOrderByRelPathAsc(registrationId)) {
            if (seen.contains(df.getRelPath())) continue;
            if (recordRepository.existsBySourceFile_FileId(df.getFileId())) {
                // Files an artifact record points to are kept.
                continue;
            }
            orphans.add(df);
        }
        // An empty list results in no deletes, as happens when every row was seen or is still
        // referenced.
        fileRepository.deleteAll(orphans);
    }

    /**
     * Aggregated evidence profile for the inventory tab, computed from the
     * passive cache by `(registration, magic type)` — types, sizes and artefact
     * hints, never row content.
     */
    @Transactional(readOnly = true)
    public EvidenceProfileDto profile(Long registrationId) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));

        List<EvidenceProfileDto.TypeRow> types = new ArrayList<>();
        long files = 0;
        long bytes = 0;
        // Here the third column is read as the byte total for the type, and count and total are
        // cast directly rather than null-checked as in fileCategoryCounts.
        for (Object[] row : fileRepository.summarizeByMagicType(registrationId)) {
            // A null type (an unreadable file) stays null, which typeLabel shows as "Unknown".
            String magic = (String) row[0];
            long count = ((Number) row[1]).longValue();
            long total = ((Number) row[2]).longValue();
            files += count;
            bytes += total;
            types.add(EvidenceProfileDto.TypeRow.builder()
                    .magicType(magic).label(typeLabel(magic))
                    .files(count).bytes(total).build());
        }
        // Sorted by file count, largest first; List.sort is stable, so equal counts keep the
        // repository's order.
        types.sort((a, b) -> Long.compare(b.getFiles(), a.getFiles()));

        List<EvidenceProfileDto.Hint> hints = new ArrayList<>();
        // Each hint runs its own count query with lowercase patterns matched against the
        // lowercased path; one file can match several hints, so hint totals overlap and are not
        // added to files.
        hint(hints, registrationId, "messaging-db", "Messaging databases",
                "Filenames suggest message stores (mmssms, sms); confirm by parsing.",
                "%mmssms%", "%sms%.db%", "%mms%.db%");
        hint(hints, registrationId, "contacts-db", "Contacts databases",
                "Filenames suggest contact stores; confirm by parsing.",
                "%contacts%.db%");
        hint(hints, registrationId, "calllog", "Call-log traces",
                "Filenames suggest call records; confirm by parsing.",
                "%calllog%", "%calls%.db%");
        hint(hints, registrationId, "browser-db", "Browser databases",
                "Filenames suggest browsing records; confirm by parsing.",
                "%history%", "%places.sqlite%", "%cookies.sqlite%");
        hint(hints, registrationId, "whatsapp-db", "WhatsApp databases",
                "Filenames suggest WhatsApp stores; confirm by parsing.",
                "%msgstore%", "%whatsapp%");
        hint(hints, registrationId, "mail-db", "Mail stores",
                "Filenames suggest mail stores; confirm by parsing.",
                "%mail%.db%", "%.eml%", "%email%.db%");

        // May be null, in which case the profile carries no archive section.
        EvidenceProfileDto.Archive archiveBlock = archiveBlock(registration);

        // inventoryMissing is derived purely from the aggregated row count, so a walk that found
        // no files reads the same as one never run.
        return EvidenceProfileDto.builder()
                .registrationId(registrationId)
                .evidenceId(registration.getEvidenceEntity().getEvidenceId())
                .files(files).bytes(bytes)
                .inventoryMissing(files == 0)
                .types(types).hints(hints)
                .archive(archiveBlock)
                .build();
    }

    /**
     * Archive profile summary for the inventory ribbon. Present only when the
     * registration's content is an actual ZIP (checking the signature, not
     * just the name); null otherwise so the UI stays clean for non-archives.
     */
    private EvidenceProfileDto.Archive archiveBlock(InvestigationEvidence registration) {
        // Any resolver exception is swallowed so that a profile request never fails over the
        // archive section.
        Path zip;
        try {
            zip = StoredArtefactResolver.resolve(registration.getEvidenceEntity());
        } catch (Exception ex) {
            return null; // resolution failure → no ribbon
        }
        if (zip == null || !Files.isRegularFile(zip)) return null;
        String name = zip.getFileName() == null ? "" : zip.getFileName().toString();
        // The cheap name check runs before the file is opened to read its signature.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) return null;
        if (!isZipMagic(zip)) return null;

        // Profiling is delegated entirely; every field of the result is copied across one-to-one.
        ArchiveProfilerService.ArchiveProfile p = archiveProfilerService.profile(zip);
        return EvidenceProfileDto.Archive.builder()
                .status(p.status())
                .entryCount(p.entryCount())
                .directoryCount(p.directoryCount())
                .fileCount(p.fileCount())
                .totalUncompressedBytes(p.totalUncompressedBytes())
                .categoryCounts(p.categoryCounts())
                .nestedArchiveCount(p.nestedArchiveCount())
                .skippedCount(p.skippedCount())
                .warnings(p.warnings())
                .durationMillis(p.durationMillis())
                .build();
    }

    /** True only when the file starts with a ZIP signature ("PK" then 03/04, 05/06 or 07/08). */
    private boolean isZipMagic(Path path) {
        // At most four bytes are read; a shorter file, or any failure to open or read, yields
        // false.
        try (InputStream in = Files.newInputStream(path)) {
            byte[] head = in.readNBytes(4);
            return head.length == 4
                    && head[0] == 'P' && head[1] == 'K'
                    && (head[2] == 3 || head[2] == 5 || head[2] == 7)
                    && (head[3] == 4 || head[3] == 6 || head[3] == 8);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The stored artefact of a registration's content when it is a ZIP (by name
     * AND signature), resolved read-only; null otherwise.
     */
    @Transactional(readOnly = true)
    public Path storedZipArchive(Long registrationId) {
        // Same name-and-signature gate as archiveBlock, except resolver exceptions propagate here
        // instead of being turned into null.
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));
        Path zip = StoredArtefactResolver.resolve(registration.getEvidenceEntity());
        if (zip == null || !Files.isRegularFile(zip)) return null;
        String name = zip.getFileName() == null ? "" : zip.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) return null;
        return isZipMagic(zip) ? zip : null;
    }

    /**
     * Paged archive-entry list for the ZIP viewer; only entries are enumerated,
     * never member content. Throws {@link IllegalArgumentException} when the
     * stored artefact is not a ZIP.
     */
    @Transactional(readOnly = true)
    public List<EvidenceProfileDto.ArchiveEntry> profileEntries(Long registrationId,
                                                                int limit, int offset) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
                .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));
        Path zip = StoredArtefactResolver.resolve(registration.getEvidenceEntity());
        // The name is derived null-safely first because the combined check below needs it even
        // when the path is null.
        String name = zip == null || zip.getFileName() == null ? "" : zip.getFileName().toString();
        if (zip == null || !Files.isRegularFile(zip)
                || !name.toLowerCase(Locale.ROOT).endsWith(".zip") || !isZipMagic(zip)) {
            throw new IllegalArgumentException("No archive entries: the stored artefact is not a ZIP file.");
        }
        // limit and offset are passed through unchanged; an IOException from reading the archive
        // is rethrown as IllegalArgumentException, the same type used for the not-a-ZIP case.
        try {
            List<EvidenceProfileDto.ArchiveEntry> page = new ArrayList<>();
            for (ArchiveProfilerService.ArchiveEntry e
                    : archiveProfilerService.entries(zip, limit, offset)) {
                page.add(EvidenceProfileDto.ArchiveEntry.builder()
                        .path(e.path()).name(e.name())
                        .sizeBytes(e.sizeBytes()).compressedBytes(e.compressedBytes())
                        .method(e.method()).timeMillis(e.timeMillis())
                        .directory(e.directory())
                        .category(e.category())
                        .detection(e.detection())
                        .extensionMismatch(e.extensionMismatch())
                        .nestedArchive(e.nestedArchive())
                        .occurrence(e.occurrence())
                        .status(e.status()).detail(e.detail())
                        .build());
            }
            return page;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Archive entries unreadable: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds one named parameter per pattern, joined with OR inside parentheses so the
     * registration filter applies to all; two patterns give "(LOWER(f.relPath) LIKE :pattern0 OR
     * LOWER(f.relPath) LIKE :pattern1)", with the patterns bound as parameters rather than
     * concatenated.
     */
    private void hint(List<EvidenceProfileDto.Hint> hints, Long registrationId, String key,
                      String label, String note, String... relPathPatterns) {
        StringBuilder where = new StringBuilder(
                "SELECT COUNT(f), COALESCE(SUM(f.fileSize), 0) FROM DiscoveredFile f "
                        + "WHERE f.registration.registrationId = :registrationId AND (");
        for (int i = 0; i < relPathPatterns.length; i++) {
            if (i > 0) where.append(" OR ");
            where.append("LOWER(f.relPath) LIKE :pattern").append(i);
        }
        where.append(")");
        Query query = entityManager.createQuery(where.toString());
        query.setParameter("registrationId", registrationId);
        for (int i = 0; i < relPathPatterns.length; i++) {
            query.setParameter("pattern" + i, relPathPatterns[i]);
        }
        // An aggregate query returns exactly one row; COALESCE makes the byte sum zero when
        // nothing matches, and a hint is added only when at least one file matched.
        Object[] result = (Object[]) query.getSingleResult();
        long files = ((Number) result[0]).longValue();
        long bytes = ((Number) result[1]).longValue();
        if (files > 0) {
            hints.add(EvidenceProfileDto.Hint.builder()
                    .key(key).label(label).files(files).bytes(bytes).note(note).build());
        }
    }

    /**
     * Maps a stored enum name to its display label; a null type shows as "Unknown", and a name
     * that is not a known category is shown as stored.
     */
    private static String typeLabel(String magicType) {
        if (magicType == null) return "Unknown";
        try {
            return FileTypeSniffer.Category.valueOf(magicType).getLabel();
        } catch (IllegalArgumentException e) {
            return magicType;
        }
    }
}
