package com.aldatix.featurephone;

/**
 * One PnP-detected USB device, as reported by {@code Get-PnpDevice}. The
 * {@link #vid()} and {@link #pid()} are extracted from the {@link #deviceId()}
 * only when it contains a {@code VID_xxxx&PID_yyyy} token; otherwise they are
 * {@code null}.
 *
 * @param deviceId    PnP instance id, e.g. {@code USB\VID_2C7C&PID_0125\...}
 * @param vid         vendor id hex (4 chars) or {@code null}
 * @param pid         product id hex (4 chars) or {@code null}
 * @param description human-readable name
 * @param deviceClass PnP class, e.g. {@code "USB"}, {@code "Ports"}, {@code "MEDIA"}
 * @param comPort     COM port label (e.g. {@code "COM3"}) or {@code null}
 * @param pnpStatus   PnP status string, e.g. {@code "OK"}
 */
public record ObservedUsbDevice(
        String deviceId,
        String vid,
        String pid,
        String description,
        String deviceClass,
        String comPort,
        String pnpStatus) {
}
