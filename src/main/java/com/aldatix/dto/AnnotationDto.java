/*
 * Annotation view that replaces the record link with recordId and registrationId, and sends
 * createdAt as text rather than as a time type.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnnotationDto {
    private Long annotationId;
    private Long recordId;
    private Long registrationId;
    private String type;
    private String body;
    private String author;
    private String createdAt;
}
