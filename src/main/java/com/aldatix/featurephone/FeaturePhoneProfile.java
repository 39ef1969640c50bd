/*
 * Holds one catalog entry as an immutable record tree that Jackson binds from JSON, with nested
 * records for transports, acquisition methods, data categories and test evidence. The detection
 * service keys on profileType, where only MODEL and CHIPSET_FAMILY place a profile in either match
 * list. From the chosen profile it copies each ConnectionMode into its own observation record and
 * passes acquisitionMethods through unchanged.
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One entry in the feature-phone compatibility catalog. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FeaturePhoneProfile(
        Integer schemaVersion,
        String profileId,
        String profileType,
        String manufacturer,
        String modelName,
        List<String> modelNumbers,
        Integer releaseYear,
        String chipsetFamily,
        String chipsetModel,
        String platformOs,
        String usbVid,
        List<String> usbPids,
        List<ConnectionMode> connectionModes,
        List<MethodCapability> acquisitionMethods,
        List<CategoryCapability> dataCategories,
        List<String> requiredDrivers,
        String compatibilityStatus,
        List<String> knownLimitations,
        List<String> testedFirmwareVersions,
        String validationStatus,
        List<TestReference> testReferences,
        String notes) {

    /** Physical transport + state for this profile. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ConnectionMode(
            String mode,
            String state,
            String driver,
            String notes) {
    }

    /** Acquisition method capability of this profile. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MethodCapability(String method, String state, String notes) {
    }

    /**
     * One data category the profile can yield, with its state and notes. Like every nested record
     * here, it repeats the ignore-unknown annotation because Jackson applies that setting per
     * class, not to nested types.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CategoryCapability(String category, String state, String notes) {
    }

    /** Pointer to verification evidence. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TestReference(String type, String label, String location) {
    }
}
