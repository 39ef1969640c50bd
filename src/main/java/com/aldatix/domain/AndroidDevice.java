package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Entidad: Dispositivo Android
 * 
 * Representa un dispositivo físico Android conectado mediante ADB.
 * Almacena información básica, capacidades detectadas y estado operativo actual.
 */
@Entity
@Table(name = "android_devices")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AndroidDevice {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long deviceId;

    /**
     * Número de serie único.
     * Ejemplo: "ABC123XYZ" o "emulator-5554"
     */
    @Column(unique = true, length = 255)
    private String serialNumber;

    // ════════════════════════════════════════════════════════════════════
    // INFORMACIÓN BÁSICA DEL HARDWARE
    // ════════════════════════════════════════════════════════════════════

    /**
     * Fabricante del dispositivo.
     * Ejemplo: "Samsung", "Google", "OnePlus"
     */
    @Column(length = 255)
    private String manufacturer;

    /**
     * Modelo del dispositivo.
     * Ejemplo: "SM-G998B" (Galaxy S21 Ultra)
     */
    @Column(length = 255)
    private String model;

    /**
     * Versión de Android.
     * Ejemplo: "13", "12", "11"
     */
    @Column(length = 100)
    private String androidVersion;

    /**
     * Número de versión SDK (API Level).
     * Ejemplo: "33" (Android 13), "31" (Android 12)
     */
    @Column(length = 50)
    private String sdkVersion;

    /**
     * Nombre comercial del dispositivo.
     * Ejemplo: "Galaxy S21 Ultra", "Pixel 7"
     */
    @Column(length = 255)
    private String deviceName;

    /**
     * Nombre del producto (identificador de hardware).
     * Ejemplo: "x1q" (Galaxy S21 Ultra)
     */
    @Column(length = 255)
    private String productName;

    /**
     * Nombre en clave del dispositivo.
     */
    @Column(length = 255)
    private String codename;

    /**
     * ID de compilación.
     */
    @Column(length = 100)
    private String buildId;

    /**
     * Huella digital de compilación.
     * Formato: "samsung/x1qksx/x1q:13/TP1A.220624.014/G998BXXU3AVE1:user/release-keys"
     */
    @Column(length = 500)
    private String buildFingerprint;

    /**
     * Parche de seguridad.
     * Ejemplo: "2023-07-05"
     */
    @Column(length = 50)
    private String securityPatch;

    /**
     * Arquitectura de CPU.
     * Ejemplo: "arm64-v8a"
     */
    @Column(length = 100)
    private String cpuAbi;

    /**
     * Versión de ADB reportada.
     * Ejemplo: "1.0.41"
     */
    @Column(length = 50)
    private String adbVersion;

    // ════════════════════════════════════════════════════════════════════
    // ESTADO OPERATIVO ACTUAL
    // ════════════════════════════════════════════════════════════════════

    /**
     * Nivel de batería en porcentaje.
     */
    private Integer batteryLevelPercent;

    /**
     * Almacenamiento total del dispositivo en bytes.
     */
    private Long storageTotalBytes;

    /**
     * Almacenamiento disponible en bytes.
     */
    private Long storageAvailableBytes;

    /**
     * Propiedades raw en formato JSON.
     * Ejemplo: {"ro.product.model":"SM-G998B",...}
     */
    @Column(columnDefinition = "TEXT")
    private String rawPropertiesJson;

    // ════════════════════════════════════════════════════════════════════
    // ESTADO DE DETECCIÓN
    // ════════════════════════════════════════════════════════════════════

    /**
     * Estado de detección del dispositivo.
     */
    @Column(length = 50)
    private String detectionState;

    /**
     * Perfil de capacidades en formato JSON.
     */
    @Column(columnDefinition = "TEXT")
    private String capabilityProfileJson;

    /**
     * Timestamp de última evaluación del perfil.
     */
    private OffsetDateTime profileAssessedAt;

    // ════════════════════════════════════════════════════════════════════
    // ESTADOS DEL DISPOSITIVO
    // ════════════════════════════════════════════════════════════════════
    
    @Column(length = 100)
    private String deviceState;
    
    /**
     * Stored as free text of up to 100 characters, with no enum or check constraint, so the
     * database accepts any value and callers must agree on the spelling. It is kept separate from
     * deviceState and usbDebuggingState, and none of the three is derived from the others here.
     */
    @Column(length = 100)
    private String adbState;
    
    /**
     * Free text of up to 100 characters like adbState; null is allowed, so a record may be saved
     * before this state is known.
     */
    @Column(length = 100)
    private String usbDebuggingState;

    // ════════════════════════════════════════════════════════════════════
    // METADATOS
    // ════════════════════════════════════════════════════════════════════

    /**
     * Timestamp de creación del registro.
     */
    @CreationTimestamp
    @Column(nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Timestamp de última detección.
     */
    private LocalDateTime lastDetectedAt;
}
