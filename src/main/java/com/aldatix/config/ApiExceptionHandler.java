/*
 * Turns two exception types thrown by any controller into JSON error responses, so controllers can
 * throw instead of building error bodies themselves. Both handlers answer with a one-entry map
 * under the key "error".
 */
package com.aldatix.config;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The controllers signal bad input and unknown ids with IllegalArgumentException, answered as a
 * client error carrying its message; a request refused by the record's current state (a second
 * registration, a new session on verified evidence) raises IllegalStateException, answered as a
 * conflict.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException ex) {
        // Map.of rejects null values, so a message-less exception would fail inside the handler;
        // the null check puts in a fixed text instead. For example, new IllegalArgumentException()
        // yields status 400 with {"error":"Bad request"}.
        return ResponseEntity.badRequest()
                .body(Map.of("error", ex.getMessage() == null ? "Bad request" : ex.getMessage()));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, String>> conflict(IllegalStateException ex) {
        // Same shape as badRequest, but with status 409 and "Conflict" as the fallback text.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("error", ex.getMessage() == null ? "Conflict" : ex.getMessage()));
    }
}
