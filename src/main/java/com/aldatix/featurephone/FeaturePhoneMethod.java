package com.aldatix.featurephone;

/**
 * The acquisition-method ids for the feature-phone pipeline.
 *
 * <p>{@link #ADB_LOGICAL} is the only implemented method; {@link #SIM_READER} is planned and
 * {@link #PHYSICAL} is not supported by policy.
 */
public final class FeaturePhoneMethod {

    /** Authorized logical (ADB / device-info) acquisition — implemented. */
    public static final String ADB_LOGICAL = "FEATURE_PHONE_ADB_LOGICAL";

    /** SIM-reader acquisition — not implemented. */
    public static final String SIM_READER = "FEATURE_PHONE_SIM_READER";

    /** Physical acquisition — not supported by policy. */
    public static final String PHYSICAL = "FEATURE_PHONE_PHYSICAL";

    /**
     * This class only holds constants and is never instantiated.
     */
    private FeaturePhoneMethod() {
    }

    /** True when this pipeline can currently execute the method (not merely advertise it). */
    public static boolean isImplemented(String method) {
        // Only ADB_LOGICAL passes. SIM_READER, PHYSICAL, null and unknown ids return false.
        return ADB_LOGICAL.equals(method);
    }

    /** Human-facing label for a method id; unknown ids are returned unchanged. */
    public static String labelOf(String method) {
        // null is switched on as "" because a switch on a null String throws NullPointerException.
        // The default branch still returns the original argument, so null yields null.
        return switch (method == null ? "" : method) {
            case ADB_LOGICAL -> "Feature phone device-info capture (authorized ADB)";
            case SIM_READER -> "SIM/USIM reader acquisition (planned)";
            case PHYSICAL -> "Physical acquisition (not supported by policy)";
            default -> method;
        };
    }
}
