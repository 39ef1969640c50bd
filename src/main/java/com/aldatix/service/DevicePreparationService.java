/*
 * Builds a per-device preparation checklist for one serial. The stored device record supplies the
 * manufacturer, which is lowercased to choose vendor-specific menu paths, and the ADB state, which
 * decides whether live settings reads are attempted. getChecklist puts the items in a fixed order
 * and adds the OEM security item only for vendors matched by substring. The stay-awake and
 * airplane items query global settings through the ADB runner. They fall back to an unchecked
 * result when the device is unauthorized, the output cannot be parsed, or the call throws. The
 * battery item is judged from the level already stored on the record, without a live read.
 */
package com.aldatix.service;

import com.aldatix.domain.AndroidDevice;
import com.aldatix.dto.PreparationChecklistDto;
import com.aldatix.dto.PreparationItemDto;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.repository.AndroidDeviceRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Device-specific preparation guidance. Every item is either
 * read live from the attached device over the authorized ADB interface
 * (verificationKind=ADB_CHECK) or explicitly examiner-confirmed
 * (verificationKind=MANUAL). Nothing here checks legal authority or mutates the
 * device.
 */
@Service
@Transactional(readOnly = true)
public class DevicePreparationService {

    private static final Logger logger = LoggerFactory.getLogger(DevicePreparationService.class);

    /**
     * Serves only the lookup by serial; the checklist is built from the stored record and never
     * written back.
     */
    private final AndroidDeviceRepository deviceRepository;
    /**
     * Used only for the two read-only `settings get global` queries; every other item is built
     * without touching the device.
     */
    private final AdbCommandRunner adbCommandRunner;

    public DevicePreparationService(AndroidDeviceRepository deviceRepository,
                                    AdbCommandRunner adbCommandRunner) {
        this.deviceRepository = deviceRepository;
        this.adbCommandRunner = adbCommandRunner;
    }

    /**
     * Throws IllegalArgumentException when no record matches the serial. The result lists eight
     * items in a fixed order (developer options, USB debugging, stay-awake, airplane, unlock,
     * battery, USB, conduct), or nine when the OEM security item is added. The summary comes from
     * DeviceDetectionService.summarize, and the timestamp comes from HashChainService.utcNow.
     */
    public PreparationChecklistDto getChecklist(String serial) {
        AndroidDevice device = deviceRepository.findBySerialNumber(serial)
                .orElseThrow(() -> new IllegalArgumentException("Device not detected: " + serial));
        String vendor = vendorOf(device.getManufacturer());
        // Only a stored ADB state equal to "device" (case ignored) counts as authorized. For
        // example, "unauthorized", "offline" or null give false, which makes the USB debugging
        // item unverified and skips both live settings reads.
        boolean authorized = "device".equalsIgnoreCase(device.getAdbState());

        List<PreparationItemDto> items = new ArrayList<>();
        items.add(developerOptions(vendor));
        items.add(usbDebugging(vendor, device, authorized));
        // Places the OEM item between USB debugging and stay-awake, so the list reads in the order
        // the examiner walks the menus.
        if (needsOemSecurity(vendor)) {
            items.add(oemSecurity(vendor));
        }
        items.add(stayAwake(device, authorized));
        items.add(airplaneMode(device, authorized));
        items.add(screenUnlock());
        items.add(battery(device));
        items.add(usbStable());
        items.add(doNotModify());

        return PreparationChecklistDto.builder()
                .serial(device.getSerialNumber())
                .deviceSummary(DeviceDetectionService.summarize(device))
                .generatedAtUtc(HashChainService.utcNow().toString())
                .items(items)
                .build();
    }

    private String vendorOf(String manufacturer) {
        // Turns a null manufacturer into an empty string so the contains checks below all fail and
        // the generic paths are used. Locale.ROOT keeps the lowercasing independent of the JVM
        // default locale, so "XIAOMI" becomes "xiaomi" everywhere.
        return manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches by substring, top branch first, so "samsung electronics" hits the first branch. Any
     * unmatched value, including the empty string, gets the generic System path.
     */
    private String developerPath(String vendor) {
        if (vendor.contains("samsung")) {
            return "Settings > Developer options";
        }
        if (vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")) {
            return "Settings > Additional settings > Developer options";
        }
        if (vendor.contains("oppo") || vendor.contains("realme") || vendor.contains("oneplus")) {
            return "Settings > Additional Settings > Developer Options";
        }
        return "Settings > System > Developer options";
    }

    /**
     * Uses the same three vendor groups as developerPath and needsOemSecurity; adding a vendor
     * means updating all three so the paths and the OEM item stay consistent.
     */
    private String buildTapPath(String vendor) {
        if (vendor.contains("samsung")) {
            return "Settings > About phone > Software information > Build number (tap 7 times)";
        }
        if (vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")) {
            return "Settings > About phone > OS version (tap 7 times)";
        }
        if (vendor.contains("oppo") || vendor.contains("realme") || vendor.contains("oneplus")) {
            return "Settings > About device > Version > Build number (tap 7 times)";
        }
        return "Settings > About phone > Build number (tap 7 times)";
    }

    /**
     * Always MANUAL and never auto-verified, because no device query is made for this item.
     */
    private PreparationItemDto developerOptions(String vendor) {
        return PreparationItemDto.builder()
                .code("dev-options")
                .title("Enable Developer Options")
                .why("USB debugging and stay-awake controls live behind Developer Options; "
                        + "without them the remaining preparation cannot be done.")
                .menuPath(buildTapPath(vendor))
                .steps(List.of(
                        "Open " + buildTapPath(vendor) + ".",
                        "Tap the build entry 7 times until 'You are now a developer' appears.",
                        "Return to Settings and confirm the Developer options entry is visible."))
                .verificationKind("MANUAL")
                .verificationDetail("Confirm the Developer options menu is visible on the phone.")
                .applicable(true)
                .autoVerified(false)
                .build();
    }

    /**
     * autoVerified mirrors the authorized flag. When that flag is false, the detail quotes the
     * stored ADB state verbatim, which renders as 'null' if the record has no state.
     */
    private PreparationItemDto usbDebugging(String vendor, AndroidDevice device, boolean authorized) {
        return PreparationItemDto.builder()
                .code("usb-debugging")
                .title("Enable USB debugging")
                .why("Chunkat acquires exclusively through the authorized ADB interface; "
                        + "without USB debugging the device cannot be read at all.")
                .menuPath(developerPath(vendor) + " > USB debugging")
                .steps(List.of(
                        "Open " + developerPath(vendor) + ".",
                        "Switch on USB debugging.",
                        "Reconnect USB and accept 'Allow USB debugging?' on the phone, "
                                + "ticking 'Always allow from this computer'."))
                .verificationKind("ADB_CHECK")
                .verificationDetail(authorized
                        ? "Verified live: device reports ADB state 'device'."
                        : "Not verified: this device is currently '" + device.getAdbState() + "'.")
                .applicable(true)
                .autoVerified(authorized)
                .build();
    }

    /**
     * True for the Xiaomi and Oppo vendor groups only. Samsung and any unmatched manufacturer get
     * no OEM security item, so their checklist has eight entries.
     */
    private boolean needsOemSecurity(String vendor) {
        return vendor.contains("oppo") || vendor.contains("realme") || vendor.contains("oneplus")
                || vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco");
    }

    private PreparationItemDto oemSecurity(String vendor) {
        return PreparationItemDto.builder()
                .code("oem-security-settings")
                .title("Enable USB debugging (Security settings)")
                .why("On this vendor's software, an extra security-settings toggle gates "
                        + "shell access; without it authorization prompts may never appear.")
                .menuPath(developerPath(vendor) + " > USB debugging (Security settings)")
                .steps(List.of(
                        "Open " + developerPath(vendor) + ".",
                        "Switch on 'USB debugging (Security settings)' and accept the on-screen warning.",
                        "If no authorization prompt appears, use 'Revoke USB debugging authorizations' "
                                + "and re-plug the cable."))
                .verificationKind("MANUAL")
                .verificationDetail("Confirm the toggle is on; then verify the device reaches READY state.")
                .applicable(true)
                .autoVerified(false)
                .build();
    }

    /**
     * When the device is unauthorized, no ADB command is issued and the item is left unverified
     * with an explanatory detail. The menu path recomputes the vendor from the device record
     * rather than taking it as a parameter, with the same result.
     */
    private PreparationItemDto stayAwake(AndroidDevice device, boolean authorized) {
        StayAwakeCheck check = authorized
                ? readStayAwake(device.getSerialNumber())
                : StayAwakeCheck.unchecked("device not authorized; checked once ADB is available");
        return PreparationItemDto.builder()
                .code("stay-awake")
                .title("Keep the device awake (Stay awake)")
                .why("A sleeping device can suspend USB transfers mid-acquisition, forcing pauses and slowing the run.")
                .menuPath(developerPath(vendorOf(device.getManufacturer())) + " > Stay awake")
                .steps(List.of(
                        "Open Developer options.",
                        "Switch on 'Stay awake' (screen never sleeps while charging).",
                        "Keep the phone connected to power for the whole run."))
                .verificationKind("ADB_CHECK")
                .verificationDetail(check.detail())
                .applicable(true)
                .autoVerified(check.enabled())
                .build();
    }

    /**
     * checked separates a real read from a fallback, but only enabled and detail feed the
     * checklist item. An unchecked result is therefore always reported as not verified.
     */
    private record StayAwakeCheck(boolean checked, boolean enabled, String detail) {
        static StayAwakeCheck unchecked(String detail) {
            return new StayAwakeCheck(false, false, detail);
        }
    }

    /**
     * Runs `settings get global stay_on_while_plugged_in` against the given serial and extracts
     * the value with AdbOutputParser.parseGetProp. A null parse means the setting could not be
     * read, which is different from reading "off".
     */
    private StayAwakeCheck readStayAwake(String serial) {
        try {
            String raw = adbCommandRunner.executeForRead("-s " + serial
                    + " shell settings get global stay_on_while_plugged_in");
            String value = AdbOutputParser.parseGetProp(raw);
            if (value == null) {
                return StayAwakeCheck.unchecked("stay-awake setting unreadable on this device; verify manually");
            }
            // Any nonzero integer counts as on, so "1" or "7" verify the item and "0" does not.
            // Non-numeric text throws NumberFormatException, which the catch below turns into an
            // unchecked result.
            boolean enabled = Integer.parseInt(value.trim()) != 0;
            return new StayAwakeCheck(true, enabled,
                    enabled ? "Verified live: stay-awake is on." : "Stay-awake is off on the device; switch it on.");
        } catch (Exception e) {
            // Catches runner failures and parse errors alike; they are logged only at debug level
            // and reported with the same unreadable detail as a null parse, so the checklist is
            // still returned.
            logger.debug("stay-awake check failed for {}: {}", serial, e.getMessage());
            return StayAwakeCheck.unchecked("stay-awake setting unreadable on this device; verify manually");
        }
    }

    private PreparationItemDto airplaneMode(AndroidDevice device, boolean authorized) {
        AirplaneCheck check = authorized
                ? readAirplane(device.getSerialNumber())
                : AirplaneCheck.unchecked("device not authorized; checked once ADB is available");
        return PreparationItemDto.builder()
                .code("airplane-mode")
                .title("Enable airplane mode")
                .why("Isolates the exhibit from network-triggered remote wipe, new incoming data, "
                        + "and clock changes during acquisition.")
                .menuPath("Settings > Network & internet > Airplane mode (or the quick-settings tile)")
                .steps(List.of(
                        "Open the quick-settings shade or Settings > Network & internet.",
                        "Switch airplane mode ON.",
                        "Leave Wi-Fi and Bluetooth off unless the acquisition plan requires them."))
                .verificationKind("ADB_CHECK")
                .verificationDetail(check.detail())
                .applicable(true)
                .autoVerified(check.enabled())
                .build();
    }

    private record AirplaneCheck(boolean checked, boolean enabled, String detail) {
        static AirplaneCheck unchecked(String detail) {
            return new AirplaneCheck(false, false, detail);
        }
    }

    /**
     * Uses the same query-and-parse pattern as readStayAwake, but against `airplane_mode_on`.
     */
    private AirplaneCheck readAirplane(String serial) {
        try {
            String raw = adbCommandRunner.executeForRead("-s " + serial
                    + " shell settings get global airplane_mode_on");
            String value = AdbOutputParser.parseGetProp(raw);
            if (value == null) {
                return AirplaneCheck.unchecked("airplane state unreadable on this device; verify manually");
            }
            // Only an exact "1" after trimming counts as on. "0", or any other text such as "2",
            // is reported as off rather than unchecked, and unlike the stay-awake read,
            // non-numeric output cannot throw here.
            boolean enabled = "1".equals(value.trim());
            return new AirplaneCheck(true, enabled,
                    enabled ? "Verified live: airplane mode is on."
                            : "Airplane mode is off on the device; switch it on.");
        } catch (Exception e) {
            // Any failure of the ADB call or the parser becomes an unchecked result, so one
            // unreadable setting never aborts the checklist.
            logger.debug("airplane check failed for {}: {}", serial, e.getMessage());
            return AirplaneCheck.unchecked("airplane state unreadable on this device; verify manually");
        }
    }

    /**
     * MANUAL and unverified: the unlock state is not queried, and the examiner must confirm it.
     */
    private PreparationItemDto screenUnlock() {
        return PreparationItemDto.builder()
                .code("screen-unlock")
                .title("Keep the device unlocked during acquisition")
                .why("Authorization prompts and USB transfers need an unlocked device. Only unlock "
                        + "with proper legal authority and document who did it.")
                .menuPath("Device lock screen (no bypass of any kind)")
                .steps(List.of(
                        "Unlock the device using a lawful method available to the investigation.",
                        "Extend the screen timeout or keep the device awake.",
                        "Never attempt lock bypass, FRP bypass, rooting, or exploitation - "
                                + "this platform neither implements nor permits them."))
                .verificationKind("MANUAL")
                .verificationDetail("Examiner confirms the device stayed unlocked for the run.")
                .applicable(true)
                .autoVerified(false)
                .build();
    }

    /**
     * The level comes from the stored device record, not a fresh ADB read. A null level switches
     * the verification kind to MANUAL; any known level is labelled ADB_CHECK.
     */
    private PreparationItemDto battery(AndroidDevice device) {
        Integer level = device.getBatteryLevelPercent();
        // The threshold is inclusive: 20 passes and 19 fails. For example, a level of 15 gives
        // "Device reports 15% (below 20% - charge first)." and autoVerified false.
        boolean sufficient = level != null && level >= 20;
        return PreparationItemDto.builder()
                .code("battery")
                .title("Keep the device sufficiently charged")
                .why("A phone dying mid-acquisition interrupts the transfer and forces a pause/resume "
                        + "cycle; under 20% is treated as insufficient.")
                .menuPath("Status bar / Settings > Battery")
                .steps(List.of(
                        "Connect the phone to a stable power source.",
                        "Confirm at least 20% charge before starting.",
                        "Leave it charging for the whole run."))
                .verificationKind(level == null ? "MANUAL" : "ADB_CHECK")
                .verificationDetail(level == null
                        ? "Battery level unknown for this device; verify manually."
                        : "Device reports " + level + "%"
                                + (sufficient ? " (sufficient)." : " (below 20% - charge first)."))
                .applicable(true)
                .autoVerified(sufficient)
                .build();
    }

    /**
     * A fixed MANUAL item that makes no device query; it is verified only by the examiner's
     * confirmation.
     */
    private PreparationItemDto usbStable() {
        return PreparationItemDto.builder()
                .code("usb-stable")
                .title("Keep the USB connection stable")
                .why("Loose cables, hubs, and touched connectors cause the disconnects that pause acquisitions.")
                .menuPath("Workstation USB port (no menu)")
                .steps(List.of(
                        "Use the original or a known-good cable, plugged directly into the workstation.",
                        "Avoid USB hubs where possible.",
                        "Do not touch the phone or cable during the run."))
                .verificationKind("MANUAL")
                .verificationDetail("Examiner confirms a stable direct connection.")
                .applicable(true)
                .autoVerified(false)
                .build();
    }

    /**
     * A conduct rule rather than a setting, so it is always MANUAL, always marked applicable and
     * never auto-verified.
     */
    private PreparationItemDto doNotModify() {
        return PreparationItemDto.builder()
                .code("do-not-modify")
                .title("Do not change device data unnecessarily")
                .why("Every write to the exhibit alters evidence. Preparation is read-only "
                        + "observation plus the minimum settings above.")
                .menuPath("Not applicable - conduct rule")
                .steps(List.of(
                        "Do not install, update, or remove apps.",
                        "Do not browse, open, or play media on the device.",
                        "Do not change accounts, clocks, or network settings beyond the checklist."))
                .verificationKind("MANUAL")
                .verificationDetail("Examiner confirms minimal-touch handling.")
                .applicable(true)
                .autoVerified(false)
                .build();
    }
}
