/*
 * Reports the current examiner identity by reading it from the provider on each request and
 * returning its id, display name and authentication flag.
 */
package com.aldatix.controller;

import com.aldatix.service.ExaminerIdentity;
import com.aldatix.service.ExaminerIdentityProvider;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Current examiner identity as reported by the identity provider. */
@RestController
@RequestMapping("/api/identity")
public class IdentityController {

    private final ExaminerIdentityProvider identityProvider;

    public IdentityController(ExaminerIdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    @GetMapping("/current")
    public Map<String, Object> current() {
        ExaminerIdentity identity = identityProvider.currentIdentity();
        // Map.of rejects null values, so a null id or display name raises a NullPointerException
        // instead of returning a null field.
        return Map.of(
                "identityId", identity.identityId(),
                "displayName", identity.displayName(),
                "authenticated", identity.authenticated()
        );
    }
}
