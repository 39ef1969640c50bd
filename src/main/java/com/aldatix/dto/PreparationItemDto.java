/*
 * Plain data holder: Lombok generates getters, setters, equals, hashCode, toString, a builder and
 * no-arg and all-args constructors, with no validation.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreparationItemDto {
    private String code;
    private String title;
    private String why;
    private String menuPath;
    private List<String> steps;
    private String verificationKind;
    private String verificationDetail;
    /**
     * Primitive flags read false unless set, because neither the builder nor the no-arg
     * constructor assigns them.
     */
    private boolean applicable;
    private boolean autoVerified;
}
