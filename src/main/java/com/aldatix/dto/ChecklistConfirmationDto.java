/*
 * Lombok-generated data holder pairing a checklist item's code with its confirmed flag and a
 * free-text note.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class ChecklistConfirmationDto {
    private String code;
    private boolean confirmed;
    private String note;
}
