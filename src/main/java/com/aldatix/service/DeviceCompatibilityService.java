/*
 * Matches a device's manufacturer and model against a fixed list of regex rules and collects the
 * notes and limitations of every rule that matches. The resulting limitations head the limitation
 * list in both DeviceCapabilityAssessor profiles, and the notes become their compatibility notes.
 */
package com.aldatix.service;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Maps a device's manufacturer/model to known compatibility notes and limitations.
 */
@Service
public class DeviceCompatibilityService {

    /**
     * A null pattern leaves that field unconstrained, and a rule applies only when both of its
     * patterns pass.
     */
    public record CompatibilityRule(
            Pattern vendorPattern,
            Pattern modelPattern,
            List<String> notes,
            List<String> limitations
    ) {
    }

    public record CompatibilityInfo(List<String> notes, List<String> limitations) {
        public static CompatibilityInfo empty() {
            return new CompatibilityInfo(List.of(), List.of());
        }
    }

    /**
     * Rules use matches(), so the surrounding .* is what permits a substring hit. For example,
     * manufacturer OnePlus matches the first rule, and model sdk_gphone64_x86_64 matches the
     * second.
     */
    private final List<CompatibilityRule> rules = List.of(
            new CompatibilityRule(
                    Pattern.compile(".*(oppo|realme|oneplus).*", Pattern.CASE_INSENSITIVE),
                    null,
                    List.of("ColorOS/OxygenOS devices often suppress the USB-debugging "
                            + "authorization prompt on the phone."),
                    List.of("If no authorization prompt appears: enable Developer options, turn on "
                            + "USB debugging (Security settings), revoke USB debugging authorizations, "
                            + "then re-plug the cable.")
            ),
            new CompatibilityRule(
                    null,
                    Pattern.compile(".*(emulator|sdk_gphone|generic).*", Pattern.CASE_INSENSITIVE),
                    List.of("Looks like an Android emulator rather than physical hardware."),
                    List.of("Emulator results validate workflow only; treat performance and storage "
                            + "readings as non-representative.")
            )
    );

    /**
     * Returns the notes and limitations of every matching rule, plus a limitation when the
     * device has no vendor or model identification.
     */
    public CompatibilityInfo lookup(String manufacturer, String model, String androidVersion) {
        List<String> notes = new ArrayList<>();
        List<String> limitations = new ArrayList<>();
        for (CompatibilityRule rule : rules) {
            // A null manufacturer or model fails a non-null pattern instead of throwing. Rules are
            // applied in list order, and one device can match both.
            boolean vendorMatches = rule.vendorPattern() == null
                    || (manufacturer != null && rule.vendorPattern().matcher(manufacturer).matches());
            boolean modelMatches = rule.modelPattern() == null
                    || (model != null && rule.modelPattern().matcher(model).matches());
            if (vendorMatches && modelMatches) {
                notes.addAll(rule.notes());
                limitations.addAll(rule.limitations());
            }
        }
        // Added only when manufacturer and model are both null or blank.
        if ((manufacturer == null || manufacturer.isBlank())
                && (model == null || model.isBlank())) {
            limitations.add("No vendor or model identification available; only the ADB "
                    + "connection state can be reported.");
        }
        // Returns immutable copies, so the assessor must copy the limitations before appending to
        // them.
        return new CompatibilityInfo(List.copyOf(notes), List.copyOf(limitations));
    }
}
