/*
 * Serves the REST endpoints under /api/android for Android device work over ADB. It lists devices,
 * reports and starts the ADB server, returns method, preparation and media checklists, lists
 * sources, previews file inventories, lists apps, and returns a compatibility catalog. Most
 * handlers pass their path and query values to one injected service and wrap the result in a 200
 * response. The sources, inventory and apps endpoints first call requireDetectedDevice, so a
 * device must already be stored in the repository under that serial before those calls work. Only
 * the inventory endpoint does its own work: it normalizes the scope, runs a preview, and folds the
 * per-root results into a summary with capped samples.
 */
package com.aldatix.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.dto.AcquisitionScopeDto;
import com.aldatix.dto.AndroidDeviceDto;
import com.aldatix.dto.DeviceAppDto;
import com.aldatix.dto.DeviceInfoDto;
import com.aldatix.dto.DeviceMethodsResponseDto;
import com.aldatix.dto.DeviceSourceDto;
import com.aldatix.dto.MediaChecklistDto;
import com.aldatix.dto.PreparationChecklistDto;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.repository.AndroidDeviceRepository;
import com.aldatix.service.AcquisitionScopeService;
import com.aldatix.service.AndroidDeviceService;
import com.aldatix.service.DeviceAppInventoryService;
import com.aldatix.service.DeviceInventoryService;
import com.aldatix.service.DeviceMediaService;
import com.aldatix.service.DeviceMethodService;
import com.aldatix.service.DevicePreparationService;
import com.aldatix.service.DeviceSourceCatalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/android")
public class AndroidController {

  /**
   * All collaborators are injected once through the constructor and never reassigned, so the
   * controller holds no per-request state.
   */
  private final AndroidDeviceService androidDeviceService;
  private final AdbCommandRunner adbCommandRunner;
  private final DeviceMethodService deviceMethodService;
  private final DevicePreparationService preparationService;
  private final DeviceMediaService mediaService;
  private final DeviceSourceCatalog sourceCatalog;
  private final DeviceInventoryService inventoryService;
  private final DeviceAppInventoryService appInventoryService;
  private final AcquisitionScopeService scopeService;
  private final AndroidDeviceRepository deviceRepository;

  public AndroidController(
      AndroidDeviceService androidDeviceService,
      AdbCommandRunner adbCommandRunner,
      DeviceMethodService deviceMethodService,
      DevicePreparationService preparationService,
      DeviceMediaService mediaService,
      DeviceSourceCatalog sourceCatalog,
      DeviceInventoryService inventoryService,
      DeviceAppInventoryService appInventoryService,
      AcquisitionScopeService scopeService,
      AndroidDeviceRepository deviceRepository) {
    this.androidDeviceService = androidDeviceService;
    this.adbCommandRunner = adbCommandRunner;
    this.deviceMethodService = deviceMethodService;
    this.preparationService = preparationService;
    this.mediaService = mediaService;
    this.sourceCatalog = sourceCatalog;
    this.inventoryService = inventoryService;
    this.appInventoryService = appInventoryService;
    this.scopeService = scopeService;
    this.deviceRepository = deviceRepository;
  }

  @GetMapping("/devices")
  public ResponseEntity<List<AndroidDeviceDto>> getDevices() throws IOException, InterruptedException {
    return ResponseEntity.ok(androidDeviceService.listDevices());
  }

  @GetMapping("/devices/{serial}")
  public ResponseEntity<AndroidDeviceDto> getDevice(@PathVariable String serial) throws IOException, InterruptedException {
    return ResponseEntity.ok(androidDeviceService.getDeviceInfo(serial));
  }

  @GetMapping("/adb/status")
  public ResponseEntity<Map<String, Object>> getAdbStatus() {
    AndroidDeviceService.AdbStatus status = androidDeviceService.getAdbStatus();
    // Map.of rejects null values, so the optional executablePath and message become empty strings.
    // The available and status values are passed through unchanged.
    return ResponseEntity.ok(Map.of(
        "available", status.available(),
        "status", status.status(),
        "executablePath", status.executablePath() == null ? "" : status.executablePath(),
        "message", status.message() == null ? "" : status.message()
    ));
  }

  @PostMapping("/adb/start")
  public ResponseEntity<Map<String, Object>> startAdb() throws IOException, InterruptedException {
    // The status is read only after the start-server command returns, so adbAvailable reflects the
    // state after the request. The reply's "status" field is the fixed text "OK" whether or not
    // ADB became available.
    adbCommandRunner.executeForRead("start-server");
    AndroidDeviceService.AdbStatus status = androidDeviceService.getAdbStatus();
    return ResponseEntity.ok(Map.of(
        "status", "OK",
        "adbAvailable", status.available(),
        "message", "ADB server start requested"
    ));
  }

  @GetMapping("/methods")
  public ResponseEntity<DeviceMethodsResponseDto> getMethods() {
    return ResponseEntity.ok(deviceMethodService.optionsWithoutDevice());
  }

  @GetMapping("/devices/{serial}/methods")
  public ResponseEntity<DeviceMethodsResponseDto> getDeviceMethods(@PathVariable String serial) {
    return ResponseEntity.ok(deviceMethodService.optionsForSerial(serial));
  }

  @GetMapping("/devices/{serial}/preparation")
  public ResponseEntity<PreparationChecklistDto> getPreparation(@PathVariable String serial) {
    return ResponseEntity.ok(preparationService.getChecklist(serial));
  }

  @GetMapping("/devices/{serial}/media")
  public ResponseEntity<MediaChecklistDto> getMedia(
      @PathVariable String serial,
      @RequestParam(required = false) String method) {
    // method is optional, and when the query omits it null is passed on to detectMedia.
    return ResponseEntity.ok(mediaService.detectMedia(serial, method));
  }

  @GetMapping("/acquisition-methods")
  public ResponseEntity<List<DeviceInfoDto.AcquisitionMethodInfo>> getAcquisitionMethods() {
    // A fixed list of eight methods in a fixed order. It does not depend on any device or service
    // state, so it can be called before any device is connected.
    return ResponseEntity.ok(List.of(
        DeviceInfoDto.AcquisitionMethodInfo.of("ADB_LOGICAL_ACQUISITION", "Structured logical acquisition",
            "Device information, app inventory, logcat, call log, SMS/MMS, calendar, media index, contacts, and shared storage from an authorized device (optional dumpsys, Wi-Fi diagnostics, and bugreport captures)"),
        DeviceInfoDto.AcquisitionMethodInfo.of("ADB_FILESYSTEM_ACQUISITION", "File system acquisition",
            "Inventory and tree pull of examiner-selected file-system roots from an authorized device"),
        DeviceInfoDto.AcquisitionMethodInfo.of("ADB_FULL_FILESYSTEM_ACQUISITION", "Full file system acquisition",
            "Every ADB-readable path; OS-denied paths recorded as gaps in the manifest"),
        DeviceInfoDto.AcquisitionMethodInfo.of("ADB_PULL_FILE", "Authorized ADB file pull",
            "Reads a single file from an authorized device via ADB"),
        DeviceInfoDto.AcquisitionMethodInfo.of("ADB_PULL_DIRECTORY", "Authorized ADB directory pull",
            "Recursively copies a directory from an authorized device via ADB"),
        DeviceInfoDto.AcquisitionMethodInfo.of("IMPORT_FILE", "Import examiner-provided file",
            "Copies a single examiner-provided file into the evidence repository"),
        DeviceInfoDto.AcquisitionMethodInfo.of("IMPORT_DIRECTORY", "Import examiner-provided folder",
            "Copies a folder tree into the evidence repository"),
        DeviceInfoDto.AcquisitionMethodInfo.of("IMPORT_FORENSIC_IMAGE", "Import forensic image / export",
            "Imports an existing forensic image or logical export")
    ));
  }

  @GetMapping("/devices/{serial}/sources")
  public ResponseEntity<DeviceSourceDto.Catalog> getDeviceSources(
      @PathVariable String serial,
      @RequestParam String method) {
    // method is a required query parameter, so Spring rejects a request that omits it before this
    // method runs.
    requireDetectedDevice(serial);
    return ResponseEntity.ok(sourceCatalog.catalog(serial, method));
  }

  @PostMapping("/devices/{serial}/inventory")
  public ResponseEntity<DeviceSourceDto.InventoryResponse> getInventory(
      @PathVariable String serial,
      @RequestParam(required = false, defaultValue = "ADB_FILESYSTEM_ACQUISITION") String method,
      @RequestBody(required = false) DeviceSourceDto.InventoryRequest request) {
    requireDetectedDevice(serial);
    // A missing request body is replaced by an empty InventoryRequest, so the scope service always
    // receives a request object and uses whatever roots and excludes that object defaults to.
    DeviceSourceDto.InventoryRequest body = request == null
        ? new DeviceSourceDto.InventoryRequest() : request;
    // The scope is validated against the method before any device enumeration starts. The preview
    // then uses the normalized roots and excludes, not the raw values from the body.
    AcquisitionScopeDto scope = scopeService.validateAndNormalize(method,
        AcquisitionScopeDto.builder().roots(body.getRoots()).excludes(body.getExcludes()).build());
    DeviceInventoryService.InventoryResult result =
        inventoryService.preview(serial, scope.getRoots(), scope.getExcludes());

    List<DeviceSourceDto.RootSummary> rootSummaries = new ArrayList<>();
    List<String> pathSample = new ArrayList<>();
    long sizedCount = 0;
    boolean enumerationFailure = false;
    // A single pass over the roots builds one summary per root, adds up the sized-file counts,
    // notes any enumeration failure, and fills the shared path sample.
    for (DeviceInventoryService.RootInventory root : result.roots()) {
      rootSummaries.add(DeviceSourceDto.RootSummary.builder()
          .root(root.root())
          .fileCount(root.files().size())
          .bytes(root.totalBytes())
          .sizedFileCount(root.sizedFileCount())
          .deniedCount(root.deniedPaths().size())
          .enumerationFailed(root.enumerationFailed())
          .error(root.error())
          .metadataNote(root.metadataNote())
          .build());
      sizedCount += root.sizedFileCount();
      // The OR keeps the flag true once any root has failed, so one failed root marks the whole
      // inventory as incomplete.
      enumerationFailure = enumerationFailure || root.enumerationFailed();
      for (DeviceInventoryService.FileEntry entry : root.files()) {
        // The 100-path cap covers all roots together. The break leaves only the inner loop, so
        // later roots still get summaries and contribute no paths. With roots of 80 and 50 files,
        // the sample takes 80 paths from the first root and 20 from the second.
        if (pathSample.size() >= 100) break;
        pathSample.add(entry.path());
      }
    }
    List<String> gaps = result.gaps();
    // The byte total is only complete when every file had its size recorded.
    boolean bytesComplete = result.fileCount() == sizedCount;
    // With 10 files of which 9 have a recorded size, bytesComplete is false while totalBytes still
    // holds the partial sum. complete is false when any root failed or the service reports
    // truncation. A result with 120 gaps gives gapCount 120 and a gapSample holding the first 50.
    return ResponseEntity.ok(DeviceSourceDto.InventoryResponse.builder()
        .serial(serial)
        .roots(rootSummaries)
        .fileCount(result.fileCount())
        .totalBytes(result.totalBytes())
        .bytesComplete(bytesComplete)
        .gapCount(gaps.size())
        .gapSample(gaps.subList(0, Math.min(gaps.size(), 50)))
        .complete(!enumerationFailure && !result.truncated())
        .pathSample(pathSample)
        .build());
  }

  @GetMapping("/devices/{serial}/apps")
  public ResponseEntity<DeviceAppDto.AppsResponse> getDeviceApps(@PathVariable String serial)
      throws Exception {
    requireDetectedDevice(serial);
    // Any exception thrown by the app listing propagates unchanged, as the throws Exception clause
    // allows.
    return ResponseEntity.ok(appInventoryService.listApps(serial));
  }

  private void requireDetectedDevice(String serial) {
    // Only the existence check matters here; the found device is discarded. An unknown serial
    // raises IllegalArgumentException with the serial in its message.
    deviceRepository.findBySerialNumber(serial)
        .orElseThrow(() -> new IllegalArgumentException("Device not detected: " + serial));
  }

  @GetMapping("/compat-catalog")
  public ResponseEntity<List<Map<String, Object>>> getCompatCatalog() throws IOException {
    // The JSON file is read from the classpath and parsed on every call, with no caching. Its
    // entries come back as generic maps with no schema check, and a missing resource raises an
    // IOException.
    ClassPathResource res = new ClassPathResource("device-compat-catalog.json");
    ObjectMapper mapper = new ObjectMapper();
    List<Map<String, Object>> catalog = mapper.readValue(
        res.getInputStream(), new TypeReference<List<Map<String, Object>>>() {});
    return ResponseEntity.ok(catalog);
  }
}
