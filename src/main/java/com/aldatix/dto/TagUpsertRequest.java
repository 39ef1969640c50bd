/*
 * Every field is a nullable wrapper, so a field left out stays null and can be told apart from a
 * sent value; for enabled this separates an absent value from false.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body for creating or updating a tag; on update only the fields sent are applied. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagUpsertRequest {
    private String name;
    private String description;
    private String color;
    private String shortcut;
    private Boolean enabled;
    private String shortcutMode;
}
