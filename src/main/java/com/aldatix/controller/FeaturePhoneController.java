/*
 * Exposes the feature-phone module over REST: catalog search and lookups, live USB detection, ADB
 * device listing, description and registration, a fixed method inventory, a module status summary,
 * and per-registration reports. Each endpoint hands its work to one of four injected services and
 * wraps the result in a 200 response. The exception is a profile lookup with no match, which
 * returns 404. The USB and model lookups add their own match-state labels, and the inventory and
 * status endpoints build fixed content in the controller itself.
 */
package com.aldatix.controller;

import com.aldatix.domain.AndroidDevice;
import com.aldatix.featurephone.FeaturePhoneAdbDeviceService;
import com.aldatix.featurephone.FeaturePhoneDetectionService;
import com.aldatix.featurephone.FeaturePhoneMethod;
import com.aldatix.featurephone.FeaturePhoneProfile;
import com.aldatix.featurephone.FeaturePhoneProfileService;
import com.aldatix.featurephone.FeaturePhoneReportDtos;
import com.aldatix.featurephone.FeaturePhoneReportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Feature-phone endpoints: compatibility catalog lookup, USB and ADB device
 * detection, method inventory and per-registration reporting.
 */
@RestController
@RequestMapping("/api/featurephone")
public class FeaturePhoneController {

    private static final Logger logger = LoggerFactory.getLogger(FeaturePhoneController.class);

    /**
     * Catalog service behind the profile search, lookup, manufacturer, chipset and catalog-status
     * endpoints.
     */
    private final FeaturePhoneProfileService profiles;
    /**
     * Live USB detection used by the detect and identify endpoints.
     */
    private final FeaturePhoneDetectionService detection;
    /**
     * ADB access used for listing, describing, the method matrix and registration.
     */
    private final FeaturePhoneAdbDeviceService adbDevices;
    private final FeaturePhoneReportService reportService;

    public FeaturePhoneController(FeaturePhoneProfileService profiles,
                                  FeaturePhoneDetectionService detection,
                                  FeaturePhoneAdbDeviceService adbDevices,
                                  FeaturePhoneReportService reportService) {
        this.profiles = profiles;
        this.detection = detection;
        this.adbDevices = adbDevices;
        this.reportService = reportService;
    }

    /** Search/list profiles; every filter optional. */
    @GetMapping("/profiles")
    public ResponseEntity<List<FeaturePhoneProfile>> profiles(@RequestParam(required = false) String query,
                                                              @RequestParam(required = false) String manufacturer,
                                                              @RequestParam(required = false) String chipsetFamily,
                                                              @RequestParam(required = false) String compatibilityStatus,
                                                              @RequestParam(required = false) String profileType) {
        // Every filter is passed through as given, including nulls for omitted parameters; how
        // nulls narrow the search is decided inside the search method.
        return ResponseEntity.ok(profiles.search(query, manufacturer, chipsetFamily, compatibilityStatus, profileType));
    }

    @GetMapping("/profiles/{profileId}")
    public ResponseEntity<FeaturePhoneProfile> profile(@PathVariable String profileId) {
        // An empty Optional becomes a 404 with no body instead of an error.
        return profiles.byProfileId(profileId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * USB identifier lookup (VID / optional PID). Never returns a guess: an
     * unrecognized identifier pair yields an explicit {@code UNKNOWN} state with
     * an explanation. Matches are split into model matches and chipset-family hints.
     */
    @GetMapping("/lookup/usb")
    public ResponseEntity<Map<String, Object>> lookupByUsb(@RequestParam String vid,
                                                           @RequestParam(required = false) String pid) {
        List<FeaturePhoneProfile> matches = profiles.byUsbIdentifiers(vid, pid);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("vid", vid);
        out.put("pid", pid);
        // Any non-empty result counts as MATCHED, whatever the profile types in it.
        out.put("matchState", matches.isEmpty() ? "UNKNOWN" : "MATCHED");
        // Profiles are split by their profileType. A match whose type is neither MODEL nor
        // CHIPSET_FAMILY makes the state MATCHED but appears in neither list. The constant-first
        // equals also tolerates a null profileType.
        out.put("modelMatches", matches.stream()
                .filter(p -> "MODEL".equals(p.profileType())).toList());
        out.put("chipsetFamilyHints", matches.stream()
                .filter(p -> "CHIPSET_FAMILY".equals(p.profileType())).toList());
        // The explanation key is present only on an empty result, so clients can check for the key
        // itself.
        if (matches.isEmpty()) {
            out.put("explanation", "No profile in this catalog matches these USB identifiers. "
                    + "The device must be reported as unsupported/unverified, not guessed.");
        }
        return ResponseEntity.ok(out);
    }

    /** Model-name/number lookup. */
    @GetMapping("/lookup/model")
    public ResponseEntity<Map<String, Object>> lookupByModel(@RequestParam String model) {
        List<FeaturePhoneProfile> matches = profiles.byModelNumber(model);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("model", model);
        // The state follows the match count: 0 gives UNKNOWN, 1 gives MATCHED, and for example 3
        // gives AMBIGUOUS.
        out.put("matchState", matches.isEmpty() ? "UNKNOWN" : (matches.size() == 1 ? "MATCHED" : "AMBIGUOUS"));
        out.put("matches", matches);
        if (matches.isEmpty()) {
            out.put("explanation", "No model profile in this catalog matches this name/number.");
        }
        return ResponseEntity.ok(out);
    }

    @GetMapping("/manufacturers")
    public ResponseEntity<Map<String, Long>> manufacturers() {
        // Passes the service's name-to-number map through unchanged.
        return ResponseEntity.ok(profiles.manufacturers());
    }

    @GetMapping("/chipset-families")
    public ResponseEntity<Map<String, Long>> chipsetFamilies() {
        return ResponseEntity.ok(profiles.chipsetFamilies());
    }

    @GetMapping("/catalog")
    public ResponseEntity<FeaturePhoneProfileService.CatalogStatus> catalog() {
        return ResponseEntity.ok(profiles.catalogStatus());
    }

    /** USB detection diagnostics. */
    @GetMapping("/detect")
    public ResponseEntity<FeaturePhoneDetectionService.DetectionResult> detect() {
        // Returns the diagnostic result object directly, with no filtering.
        return ResponseEntity.ok(detection.detect());
    }

    /** Identify one live USB device by its device id. */
    @GetMapping("/identify")
    public ResponseEntity<FeaturePhoneDetectionService.DetectionResult> identify(@RequestParam String deviceId) {
        // Looks up a single device by the id given in the query string.
        return ResponseEntity.ok(detection.identifyDevice(deviceId));
    }

    /**
     * Module status: current phase, implemented and not-implemented
     * capabilities, and the catalog status.
     */
    @GetMapping("/status")
    public ResponseEntity<Map<String, Object>> status() {
        // Apart from the catalog entry, which is read live, every value here is a fixed literal
        // and has to be edited by hand when capabilities change.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("module", "Feature Phone Forensics");
        out.put("phase", 5);
        out.put("phaseName", "Feature-phone artifact reporting (hashed per-registration report)");
        out.put("implemented", List.of("compatibility-catalog", "usb/model lookup", "catalog search",
                "usb detection/identification", "adb device info capture", "acquisition via generic pipeline",
                "import methods", "feature-phone artifact parsing", "reporting"));
        out.put("notImplemented", List.of("sim reader acquisition", "physical acquisition (policy: never)"));
        out.put("catalog", profiles.catalogStatus());
        return ResponseEntity.ok(out);
    }

    /** Builds and returns the feature-phone report for one registration. */
    @PostMapping("/report/{registrationId}")
    public ResponseEntity<FeaturePhoneReportDtos.Report> report(@PathVariable Long registrationId) throws Exception {
        logger.info("[featurephone] POST /api/featurephone/report/{}", registrationId);
        // Exceptions from the analysis propagate out of the endpoint; the method wraps none of
        // them.
        return ResponseEntity.ok(reportService.analyze(registrationId));
    }

    /** Currently attached ADB devices. */
    @GetMapping("/adb/devices")
    public ResponseEntity<List<FeaturePhoneAdbDeviceService.AdbDeviceView>> adbDevices() {
        return ResponseEntity.ok(adbDevices.listDevices());
    }

    /** Device-info read for one ADB serial. */
    @GetMapping("/adb/devices/{serial}")
    public ResponseEntity<FeaturePhoneAdbDeviceService.AdbDeviceView> adbDevice(@PathVariable String serial) {
        return ResponseEntity.ok(adbDevices.describeDevice(serial));
    }

    /** Method-availability matrix for one ADB device. */
    @GetMapping("/adb/devices/{serial}/methods")
    public ResponseEntity<List<FeaturePhoneAdbDeviceService.MethodAvailability>> adbDeviceMethods(@PathVariable String serial) {
        // Re-describes the device on each request and builds the method matrix from that fresh
        // description.
        return ResponseEntity.ok(adbDevices.methodMatrix(adbDevices.describeDevice(serial)));
    }

    /**
     * Static method inventory. State values: SUPPORTED | NOT_IMPLEMENTED | UNSUPPORTED.
     */
    @GetMapping("/methods")
    public ResponseEntity<List<Map<String, Object>>> methods() {
        // The inventory is a fixed list, independent of attached devices; the list order is the
        // order returned.
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(methodEntry("FEATURE_PHONE_ADB_LOGICAL", "SUPPORTED",
                "Implemented: authorized getprop device-info capture through the generic acquisition pipeline."));
        out.add(methodEntry("IMPORT_FILE", "SUPPORTED", "Existing import engines, unchanged by feature-phone support."));
        out.add(methodEntry("IMPORT_DIRECTORY", "SUPPORTED", "Existing import engines, unchanged by feature-phone support."));
        out.add(methodEntry("IMPORT_FORENSIC_IMAGE", "SUPPORTED", "Existing import engines, unchanged by feature-phone support."));
        out.add(methodEntry("FEATURE_PHONE_SIM_READER", "NOT_IMPLEMENTED",
                "Planned module phase; requires an external smartcard reader."));
        out.add(methodEntry("FEATURE_PHONE_PHYSICAL", "UNSUPPORTED",
                "Policy: no boot-port, EDL/firehose, flashing or exploit workflows ever."));
        return ResponseEntity.ok(out);
    }

    /**
     * Builds one inventory row with the keys in a fixed order. The label is looked up from the
     * method's name string.
     */
    private Map<String, Object> methodEntry(String method, String state, String notes) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", method);
        entry.put("label", FeaturePhoneMethod.labelOf(method));
        entry.put("state", state);
        entry.put("notes", notes);
        return entry;
    }

    /** Explicitly registers one ADB device. */
    @PostMapping("/adb/devices/{serial}/register")
    public ResponseEntity<AndroidDevice> registerAdbDevice(@PathVariable String serial)
            throws IOException, InterruptedException {
        // Registration happens only through this explicit POST. IO and interrupt failures from the
        // ADB service propagate to the caller.
        return ResponseEntity.ok(adbDevices.ensureRegistered(serial));
    }
}
