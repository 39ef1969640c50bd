/*
 * Carries the scope of one acquisition: root paths, exclude patterns, selected app packages and a
 * nullable Boolean flag for each kind of capture. Lombok generates the getters, setters, builder
 * and both constructors. The hand-written is-methods below collapse each flag to a primitive
 * boolean, so code deciding what to capture never has to handle null.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data-Transfer-Object fuer den Erfassungsumfang.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcquisitionScopeDto {

    /** Wurzelpfade der Erfassung. */
    private List<String> roots;

    /** Ausschlussmuster. */
    private List<String> excludes;

    /** Geraetedetails erfassen. */
    private Boolean captureDeviceInfo;

    /** Logcat erfassen. */
    private Boolean captureLogcat;

    /** Paketliste erfassen. */
    private Boolean captureAppInventory;

    /** APKs erfassen. */
    private Boolean captureApks;

    /** Dumpsys-Ausgaben erfassen. */
    private Boolean captureDumpsys;

    /** Bugreport erfassen. */
    private Boolean captureBugreport;

    /** Kontakte erfassen. */
    private Boolean captureContacts;

    /** SIM-Daten erfassen. */
    private Boolean captureSimRecords;

    /** Anrufliste erfassen. */
    private Boolean captureCallLog;

    /** SMS erfassen. */
    private Boolean captureSms;

    /** MMS erfassen. */
    private Boolean captureMms;

    /** Kalender erfassen. */
    private Boolean captureCalendar;

    /** Medienindex erfassen. */
    private Boolean captureMediaIndex;

    /** WLAN-Konfiguration erfassen. */
    private Boolean captureWifi;

    /** Ausgewaehlte App-Pakete. */
    private List<String> selectedAppPackages;

    /*
     * Die folgenden Pruefungen liefern nur dann true, wenn das jeweilige
     * Feld explizit auf TRUE gesetzt ist; null gilt als false.
     */
    public boolean isCaptureDeviceInfo() { return Boolean.TRUE.equals(captureDeviceInfo); }
    /**
     * Lombok still generates getCaptureLogcat() returning the raw Boolean for this wrapper field,
     * so an unset flag reads as null there but as false here.
     */
    public boolean isCaptureLogcat() { return Boolean.TRUE.equals(captureLogcat); }
    public boolean isCaptureAppInventory() { return Boolean.TRUE.equals(captureAppInventory); }
    /**
     * Example: a builder call that never sets captureApks leaves the field null, and
     * Boolean.TRUE.equals(null) yields false, so APKs are skipped.
     */
    public boolean isCaptureApks() { return Boolean.TRUE.equals(captureApks); }
    public boolean isCaptureDumpsys() { return Boolean.TRUE.equals(captureDumpsys); }
    /**
     * Boolean.TRUE.equals avoids the NullPointerException that auto-unboxing a null field would
     * throw.
     */
    public boolean isCaptureBugreport() { return Boolean.TRUE.equals(captureBugreport); }
    public boolean isCaptureContacts() { return Boolean.TRUE.equals(captureContacts); }
    public boolean isCaptureSimRecords() { return Boolean.TRUE.equals(captureSimRecords); }
    public boolean isCaptureCallLog() { return Boolean.TRUE.equals(captureCallLog); }
    public boolean isCaptureSms() { return Boolean.TRUE.equals(captureSms); }
    public boolean isCaptureMms() { return Boolean.TRUE.equals(captureMms); }
    public boolean isCaptureCalendar() { return Boolean.TRUE.equals(captureCalendar); }
    public boolean isCaptureMediaIndex() { return Boolean.TRUE.equals(captureMediaIndex); }
    /**
     * Each flag is checked on its own; none of these methods depends on another flag, on roots or
     * on selectedAppPackages.
     */
    public boolean isCaptureWifi() { return Boolean.TRUE.equals(captureWifi); }
}
