/*
 * Builds a three-item media checklist (SIM, memory card, USB storage) for a device found by serial
 * in the repository. detectMedia reads authorization from the stored ADB state, then each item
 * builder runs read-only shell commands through executeForRead: getprop for the SIM and an ls of
 * /storage for the two volume items. memoryCard and usbStorage each call listStorage, so /storage
 * is listed once per item. Shell exceptions are caught and logged at debug level and turn into
 * UNKNOWN or null fields, so only an unknown serial makes detection throw.
 */
package com.aldatix.service;

import com.aldatix.domain.AndroidDevice;
import com.aldatix.dto.MediaChecklistDto;
import com.aldatix.dto.MediaItemDto;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.repository.AndroidDeviceRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Media triage checklist for a connected device: SIM, memory card, and USB storage.
 * The service reports what can be observed conservatively (from Android properties
 * and the /storage listing), and says so when observation is impossible; no item is
 * marked absent that could not be checked.
 */
@Service
@Transactional(readOnly = true)
public class DeviceMediaService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceMediaService.class);

    private final AndroidDeviceRepository deviceRepository;
    private final AdbCommandRunner adbCommandRunner;

    public DeviceMediaService(AndroidDeviceRepository deviceRepository, AdbCommandRunner adbCommandRunner) {
        this.deviceRepository = deviceRepository;
        this.adbCommandRunner = adbCommandRunner;
    }

    /**
     * Throws IllegalArgumentException when the serial has no repository record. Items are always
     * added in the fixed order SIM, memory card, USB storage, and a null method counts as a
     * non-ADB method.
     */
    public MediaChecklistDto detectMedia(String serial, String method) {
        AndroidDevice device = deviceRepository.findBySerialNumber(serial)
                .orElseThrow(() -> new IllegalArgumentException("Device not detected: " + serial));
        // Authorization comes from the persisted record rather than a live query; any state other
        // than "device" (case-insensitive) skips every shell call and yields three UNKNOWN items.
        boolean authorized = "device".equalsIgnoreCase(device.getAdbState());
        // For non-ADB methods the recommended actions become informational.
        boolean deviceMethod = method != null
                && method.toUpperCase(Locale.ROOT).startsWith("ADB_");

        List<MediaItemDto> items = new ArrayList<>();

        // SIM: property-based, conservative.
        items.add(simCard(serial, authorized, deviceMethod));

        // Memory card: hex/UUID-named volumes under /storage other than emulated/self.
        items.add(memoryCard(serial, authorized, deviceMethod));

        // USB storage: volumes under /storage whose name contains "usb".
        items.add(usbStorage(serial, authorized, deviceMethod));

        return MediaChecklistDto.builder()
                .serial(device.getSerialNumber())
                .deviceSummary(DeviceDetectionService.summarize(device))
                .method(method)
                .generatedAtUtc(HashChainService.utcNow().toString())
                .items(items)
                .build();
    }

    /**
     * Returns before any getprop when unauthorized, so the UNKNOWN item then carries no identity
     * fields.
     */
    private MediaItemDto simCard(String serial, boolean authorized, boolean deviceMethod) {
        if (!authorized) {
            return item("SIM_CARD", "UNKNOWN", "SIM state unreadable without ADB authorization.",
                    actionFor(deviceMethod, "Confirm the SIM state on the phone once it is authorized."),
                    "Authorization is required before any SIM fact can be established.",
                    null, null, null, null, null, null, null, null, null);
        }
        String state = readProp(serial, "gsm.sim.state");
        String state2 = readProp(serial, "gsm.sim.state_2");
        // A multi-SIM device reports its slots comma-separated in the first property, e.g.
        // "READY,ABSENT"; a set gsm.sim.state_2 keeps its own value for slot 2.
        if (state != null && state.contains(",")) {
            // The split limit of 2 keeps only the first comma as the slot boundary, so
            // "READY,ABSENT,READY" gives slot1 "READY" and slot2 "ABSENT,READY".
            String[] slots = state.split(",", 2);
            state = slots[0].trim();
            if (state2 == null) state2 = slots[1].trim();
        }
        // Insertion order keeps slot1 before slot2 in the detail text, e.g. "slot1=READY,
        // slot2=ABSENT".
        Set<String> states = new LinkedHashSet<>();
        if (state != null) states.add("slot1=" + state);
        if (state2 != null) states.add("slot2=" + state2);
        // Absent needs at least one readable state and every state ABSENT: slot1=ABSENT with
        // slot2=NOT_READY is not absent, and no readable states is not absent either.
        boolean absent = !states.isEmpty()
                && states.stream().allMatch(s -> s.endsWith("=ABSENT"));

        // Extract subscriber identity fields when a SIM is readable.
        // All are best-effort — null means the property was absent or
        // unreadable, not that the fact is zero/unknown.
        String imsi    = null;  // gsm.sim.imsi
        String imei    = null;  // ril.imei, ro.ril.imei, gsm.imei or the iphonesubinfo service call
        String tmsi    = null;  // gsm.tm.tmsi
        String serviceProviderName = null;
        String mnc     = null;  // gsm.sim.mnc
        String mcc     = null;  // gsm.sim.mcc
        String iccid   = null;
        String msisdn  = null;
        Integer slotIndex = null;

        // authorized is always true here because the unauthorized case returned above; identity
        // properties are therefore read whenever the SIM is not proven absent, including
        // inconclusive states.
        if (authorized && !absent) {
            // Determine which slot holds the SIM.
            if (state != null && state.equals("READY"))       slotIndex = 0;
            else if (state2 != null && state2.equals("READY")) slotIndex = 1;
            else if (!states.isEmpty())                        slotIndex = 0;

            imsi                = readProp(serial, "gsm.sim.imsi");
            iccid               = readProp(serial, "gsm.sim.iccid");
            msisdn              = readProp(serial, "gsm.sim.msisdn");
            mnc                 = readProp(serial, "gsm.sim.mnc");
            // Removes every comma before trimming, so a per-slot list such as "01," becomes "01".
            if (mnc != null) mnc = mnc.replace(",", "").trim();
            mcc                 = readProp(serial, "gsm.sim.mcc");
            // Service provider name, falling back to the network operator's name.
            serviceProviderName = readProp(serial, "gsm.sim.operator.alpha");
            if (serviceProviderName == null){
                serviceProviderName = readProp(serial, "gsm.operator.alpha");
            }
            // Only used when gsm.sim.mnc is missing; "310260" gives mcc "310" and mnc "260",
            // overriding any gsm.sim.mcc value. A value under five characters is kept whole as mnc
            // and mcc is left unchanged.
            if (mnc == null)  {
                // Numeric operator code: first three digits are the MCC, the rest the MNC.
                mnc = readProp(serial, "gsm.operator.numeric");
                if (mnc != null && mnc.length() >= 5) {
                    mcc = mnc.substring(0, 3);
                    mnc = mnc.substring(3).replace(",", "").trim();
                }
            }
            tmsi                = readProp(serial, "gsm.tm.tmsi");
            // Tries three properties in turn, and only when all are null does it spend a service
            // call.
            imei                = readProp(serial, "ril.imei");
            if (imei == null) imei = readProp(serial, "ro.ril.imei");
            if (imei == null) imei = readProp(serial, "gsm.imei");
            if (imei == null){
                try {
                    // Fall back to the iphonesubinfo service call and pick a 15-digit value from its output.
                    String imeiOutput = adbCommandRunner.executeForRead("-s " + serial + " shell service call iphonesubinfo 1");
                    if (imeiOutput != null) {
                        // The parcel dump shows the UTF-16 digits in its quoted text columns with a
                        // dot after each; joined without the dots, the first run of 15 digits is taken.
                        // Anything else leaves imei null.
                        StringBuilder text = new StringBuilder();
                        // The dot in the pattern stops at line ends, so each output line
                        // contributes the text between its first and last quote; for example,
                        // column text "3.5.1." joins to "351".
                        Matcher column = Pattern.compile("'(.*)'").matcher(imeiOutput);
                        while (column.find()) text.append(column.group(1).replace(".", ""));
                        Matcher m = Pattern.compile("[0-9]{15}").matcher(text);
                        if (m.find()) imei = m.group();
                    }
                } catch (Exception e) {
                    // Any failure of the service call leaves imei null and only logs, so the SIM
                    // item is still produced.
                    logger.debug("IMEI via service call unavailable on {}: {}", serial, e.getMessage());
                }
            }
        }

        // READY in any slot wins over ABSENT in another, so slot1=READY with slot2=ABSENT is
        // DETECTED. Identity fields go out with DETECTED and UNKNOWN results, never with
        // NOT_DETECTED.
        if (states.stream().anyMatch(s -> s.endsWith("=READY"))) {
            return item("SIM_CARD", "DETECTED",
                    "SIM reported ready (" + String.join(", ", states) + ").",
                    actionFor(deviceMethod, "Leave the SIM installed and document it with the case notes."),
                    "Removal alters device state and is unnecessary for logical acquisition; the SIM itself is outside ADB file-pull reach.",
                    imsi, imei, tmsi, serviceProviderName, mnc, mcc, iccid, msisdn, slotIndex);
        }
        if (absent) {
            return item("SIM_CARD", "NOT_DETECTED", "No SIM reported in any slot.",
                    actionFor(deviceMethod, "Nothing to document for the SIM; proceed."),
                    "An absent SIM needs no handling for logical acquisition.",
                    null, null, null, null, null, null, null, null, null);
        }
        return item("SIM_CARD", "UNKNOWN", states.isEmpty()
                        ? "SIM state properties unreadable on this device."
                        : "SIM state inconclusive (" + String.join(", ", states) + ").",
                actionFor(deviceMethod, "Verify the SIM state manually on the phone and note it."),
                "Unprovable SIM state must not be guessed.",
                imsi, imei, tmsi, serviceProviderName, mnc, mcc, iccid, msisdn, slotIndex);
    }

    /**
     * A null listing means either no authorization or a failed ls; both give the same UNKNOWN
     * item, while an empty set gives NOT_DETECTED.
     */
    private MediaItemDto memoryCard(String serial, boolean authorized, boolean deviceMethod) {
        Set<String> volumes = authorized ? listStorage(serial) : null;
        if (volumes == null) {
            return item("MEMORY_CARD", "UNKNOWN", "External volumes unreadable without ADB authorization.",
                    actionFor(deviceMethod, "Confirm card presence on the phone once it is authorized."),
                    "Authorization is required before storage facts can be established.",
                    null, null, null, null, null, null, null, null, null);
        }
        // UUID-named entries other than emulated/self are removable volumes.
        String card = volumes.stream()
                .filter(v -> v.matches("[0-9A-Fa-f-]{4,}"))
                .findFirst().orElse(null);
        // The filter above takes the first name, in listing order, made only of hex digits and
        // hyphens with at least four characters, such as "1A2B-3C4D"; "sdcard" does not match.
        if (card != null) {
            return item("MEMORY_CARD", "DETECTED", "External volume visible at /storage/" + card + ".",
                    actionFor(deviceMethod, "Leave the card mounted and document it; removal mid-acquisition unmounts paths and breaks the run."),
                    "Logical acquisition reads through the mounted filesystem; pulling the card changes exhibit state for no forensic gain.",
                    null, null, null, null, null, null, null, null, null);
        }
        return item("MEMORY_CARD", "NOT_DETECTED", "No external volume visible under /storage.",
                actionFor(deviceMethod, "Nothing to document for removable storage; proceed."),
                "No card needs handling when none is present.",
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * Lists /storage again independently of memoryCard, so the two items may see different
     * listings if volumes change in between.
     */
    private MediaItemDto usbStorage(String serial, boolean authorized, boolean deviceMethod) {
        Set<String> volumes = authorized ? listStorage(serial) : null;
        if (volumes == null) {
            return item("USB_STORAGE", "UNKNOWN", "USB volumes unreadable without ADB authorization.",
                    actionFor(deviceMethod, "Confirm USB storage on the phone once it is authorized."),
                    "Authorization is required before storage facts can be established.",
                    null, null, null, null, null, null, null, null, null);
        }
        // Matches "usb" anywhere in the name, case-insensitive, e.g. "UsbDrive1"; no such name can
        // pass the hex-only card filter, because "u" and "s" are not hex digits.
        String usb = volumes.stream()
                .filter(v -> v.toLowerCase(Locale.ROOT).contains("usb"))
                .findFirst().orElse(null);
        if (usb != null) {
            return item("USB_STORAGE", "DETECTED", "USB volume visible at /storage/" + usb + ".",
                    actionFor(deviceMethod, "Leave it attached for the run if it holds targets; document it either way."),
                    "Detaching mid-run orphans in-progress paths.",
                    null, null, null, null, null, null, null, null, null);
        }
        return item("USB_STORAGE", "NOT_DETECTED", "No USB volume visible under /storage.",
                actionFor(deviceMethod, "Nothing to document for USB storage; proceed."),
                "No USB device needs handling when none is attached.",
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * For non-ADB methods the action is prefixed with a note that the item is
     * informational and media-held files must have been copied by the examiner.
     */
    private String actionFor(boolean deviceMethod, String deviceAction) {
        // ADB_ methods get the action unchanged; every other method gets the informational prefix
        // before the same action text.
        if (deviceMethod) return deviceAction;
        return "For examiner import this item is informational: ensure any media-held files "
                + "were copied by the examiner. " + deviceAction;
    }

    /**
     * Purely positional: the nine identity arguments must stay in the order imsi, imei, tmsi,
     * provider name, mnc, mcc, iccid, msisdn, slot, or values land in the wrong DTO fields.
     */
    private MediaItemDto item(String type, String status, String detail, String action, String reason,
                              String imsi, String imei, String tmsi, String serviceProviderName,
                              String mnc, String mcc, String iccid, String msisdn, Integer slotIndex) {
        return MediaItemDto.builder()
                .type(type).status(status).detail(detail)
                .recommendedAction(action).reason(reason)
                .imsi(imsi).imei(imei).tmsi(tmsi).serviceProviderName(serviceProviderName)
                .mnc(mnc).mcc(mcc).iccid(iccid).msisdn(msisdn).slotIndex(slotIndex)
                .build();
    }

    /**
     * Any exception from the shell call or from parsing returns null, so a failed read and an
     * unset property look the same to callers.
     */
    private String readProp(String serial, String key) {
        try {
            return AdbOutputParser.parseGetProp(
                    adbCommandRunner.executeForRead("-s " + serial + " shell getprop " + key));
        } catch (Exception e) {
            logger.debug("getprop {} unavailable on {}: {}", key, serial, e.getMessage());
            return null;
        }
    }

    /**
     * Splits on whitespace, so a volume name containing a space becomes two entries. Emulated and
     * self are dropped case-insensitively, duplicates collapse, listing order is kept, and null
     * input gives an empty set.
     */
    static Set<String> parseStorageVolumes(String lsOutput) {
        Set<String> volumes = new LinkedHashSet<>();
        if (lsOutput == null) return volumes;
        for (String token : lsOutput.split("\\s+")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()
                    && !"emulated".equalsIgnoreCase(trimmed)
                    && !"self".equalsIgnoreCase(trimmed)) {
                volumes.add(trimmed);
            }
        }
        return volumes;
    }

    /** Null when the listing itself failed (distinct from "no volumes"). */
    private Set<String> listStorage(String serial) {
        try {
            String output = adbCommandRunner.executeForRead("-s " + serial + " shell ls /storage");
            return parseStorageVolumes(output);
        } catch (Exception e) {
            logger.debug("ls /storage unavailable on {}: {}", serial, e.getMessage());
            return null;
        }
    }
}
