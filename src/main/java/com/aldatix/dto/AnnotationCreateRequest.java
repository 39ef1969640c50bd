/*
 * Request body with no builder; type is free text here, and nothing in this class limits it to the
 * three kinds.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body for a new annotation: BOOKMARK, NOTE or TAG, and its text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnnotationCreateRequest {
    private String type;
    private String body;
}
