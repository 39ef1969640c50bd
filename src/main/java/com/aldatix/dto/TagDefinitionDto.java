/*
 * Plain data carrier, with Lombok-generated accessors, constructors and builder, describing one
 * tag definition.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** DTO representing a tag definition. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TagDefinitionDto
{
    private Long tagId;
    private String name;
    private String description;
    private String color;
    private String shortcut;
    /**
     * Boolean wrappers default to null, not false, when unset, so callers must allow for null.
     */
    private Boolean enabled;
    private String shortcutMode;
    private Boolean suggested;
    /**
     * Timestamps are held as plain strings, and this class does no parsing or format checking.
     */
    private String createdAt;
    private String updatedAt;
    private String createdBy;
    private String updatedBy;
}
