package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO container for device applications.
 */
public class DeviceAppDto {

    /**
     * The private constructor keeps this class a holder for the nested types.
     */
    private DeviceAppDto() {}

    /**
     * userInstalled is primitive, so it reads as false when unset.
     */
    @Data @Builder @NoArgsConstructor @AllArgsConstructor
    public static class AppInfo {
        /** Package name, e.g. com.whatsapp */
        private String packageName;
        /** APK path on device, e.g. /data/app/com.whatsapp-xx/base.apk */
        private String apkPath;
        /** true if the app is user-installed */
        private boolean userInstalled;
        /** Version name (may be null) */
        private String versionName;
        /** Version code (may be null) */
        private Long versionCode;
    }

    /**
     * complete reads as false when unset, and apps stays null unless assigned.
     */
    @Data @Builder @NoArgsConstructor @AllArgsConstructor
    public static class AppsResponse {
        private String serial;
        private List<AppInfo> apps;
        private boolean complete;
        /** Optional note */
        private String note;
    }
}
