/*
 * Carries a media checklist as plain data with Lombok accessors, builder and equality; the
 * timestamp is kept as text.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class MediaChecklistDto {
    private String serial;
    private String deviceSummary;
    private String method;
    private String generatedAtUtc;
    /**
     * Left null if the builder never sets it.
     */
    private List<MediaItemDto> items;
}
