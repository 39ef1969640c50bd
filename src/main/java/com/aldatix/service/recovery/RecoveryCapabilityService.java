/*
 * Gives a read-only preview of what a recovery analysis could examine for one evidence item.
 * assess loads the item and finds its root folder through locateRoots. It walks the tree, counting
 * regular files, database-named files and backup containers with the shared recognizers. It
 * returns a map of those counts, the method code and label, the category definitions and a fixed
 * limitation text. locateRoots is public so the analysis can use the same roots the examiner
 * reviewed.
 */
package com.aldatix.service.recovery;

import com.aldatix.domain.Evidence;
import com.aldatix.repository.EvidenceRepository;
import com.aldatix.service.EvidenceStorageService;
import com.aldatix.service.StoredArtefactResolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** What Recover Deleted Data Only can examine for one evidence item, reviewed before analysis. */
@Service
@Transactional(readOnly = true)
public class RecoveryCapabilityService {

    /**
     * Counting stops after this many regular files per root, so filesFound never exceeds it for a
     * single root.
     */
    private static final int MAX_FILES_COUNTED = 20_000;

    private final EvidenceRepository evidenceRepository;
    private final EvidenceStorageService storageService;

    public RecoveryCapabilityService(EvidenceRepository evidenceRepository, EvidenceStorageService storageService) {
        this.evidenceRepository = evidenceRepository;
        this.storageService = storageService;
    }

    public Map<String, Object> assess(Long evidenceId) {
        // An unknown id throws before any disk access.
        Evidence evidence = find(evidenceId);
        List<Path> roots = locateRoots(evidence);
        long files = 0;
        long databases = 0;
        long containers = 0;
        for (Path root : roots) {
            try (Stream<Path> walk = Files.walk(root)) {
                // The limit applies after the filter, so it counts regular files, not folders; the
                // list is built while the try still holds the walk open.
                for (Path p : walk.filter(Files::isRegularFile).limit(MAX_FILES_COUNTED).toList()) {
                    files++;
                    databases += DatabaseSiblingResolver.isDatabaseFile(p) ? 1 : 0;
                    containers += BackupExtractor.isContainer(p) ? 1 : 0;
                }
            } catch (IOException e) {
                // An unreadable root counts nothing; the analysis reports it as a gap.
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("evidenceId", evidence.getEvidenceId());
        out.put("evidenceNumber", evidence.getEvidenceNumber());
        out.put("method", RecoveryAnalysisService.METHOD_CODE);
        out.put("methodLabel", RecoveryAnalysisService.METHOD_LABEL);
        // False when the stored artefact is missing; all counts are then zero.
        out.put("sourcesAvailable", !roots.isEmpty());
        out.put("roots", roots.stream().map(Path::toString).toList());
        out.put("filesFound", files);
        out.put("databaseFiles", databases);
        out.put("backupContainers", containers);
        out.put("categories", RecoveryCategory.ALL);
        // Always true: the assessment always demands an acknowledgement before analysis.
        out.put("acknowledgementRequired", true);
        out.put("limitation", "Read-only remnant and secondary-copy scan: no block carving, no bypass, no encryption defeat; "
                + "findings are candidates for examiner review, never automatic undelete.");
        return out;
    }

    /**
     * The existing folders holding the item's stored originals: the stored artefact itself when it
     * is a folder, else the folder holding it; never the evidence root with its derived/ and metadata/.
     */
    public List<Path> locateRoots(Long evidenceId) {
        return locateRoots(find(evidenceId));
    }

    private List<Path> locateRoots(Evidence evidence) {
        Path stored = StoredArtefactResolver.resolve(evidence);
        List<Path> roots = new ArrayList<>();
        // A missing or vanished artefact yields an empty list, not an error.
        if (stored == null || !Files.exists(stored)) {
            return roots;
        }
        // A single-file artefact gives its parent folder, so files beside it, such as its -wal
        // sibling, are examined too.
        Path folder = (Files.isDirectory(stored) ? stored : stored.getParent()).toAbsolutePath().normalize();
        Path evidenceRoot = storageService.resolveEvidencePath(evidence.getCaseEntity().getCaseNumber(),
                evidence.getEvidenceNumber());
        // When that folder is the evidence root itself, only its original subfolder is used, which
        // keeps derived/ and metadata/ out of the scan.
        roots.add(folder.equals(evidenceRoot) ? folder.resolve("original") : folder);
        return roots;
    }

    private Evidence find(Long evidenceId) {
        return evidenceRepository.findById(evidenceId)
                .orElseThrow(() -> new IllegalArgumentException("Evidence not found: " + evidenceId));
    }
}
