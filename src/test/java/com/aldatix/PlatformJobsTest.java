/*
 * Drives the identity and server filesystem endpoints through the full Spring context with
 * MockMvc. One case checks the fixed unauthenticated examiner identity. The others build a small
 * tree under the JUnit temp folder and check path validation, directory listing and the recursive
 * size estimate.
 */
package com.aldatix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** J7 (examiner identity) and J8 (server filesystem picker) through the running context. */
@SpringBootTest
@AutoConfigureMockMvc
class PlatformJobsTest {

    @Autowired
    MockMvc mvc;

    @TempDir
    Path dir;

    @Test
    void currentIdentityIsTheUnauthenticatedDevelopmentExaminer() throws Exception {
        // With no login, the identity endpoint reports a fixed identity id and authenticated
        // false.
        mvc.perform(get("/api/identity/current"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.identityId").value("dev-examiner"))
                .andExpect(jsonPath("$.authenticated").value(false));
    }

    @Test
    void filesystemPickerValidatesAndBrowses() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "hello");
        Files.createDirectory(dir.resolve("photos"));

        // Validation reports its result in the status field: READY for an existing directory and
        // MISSING for a path that does not exist.
        mvc.perform(get("/api/filesystem/validate").param("path", dir.toString()))
                .andExpect(jsonPath("$.status").value("READY"));
        mvc.perform(get("/api/filesystem/validate").param("path", dir.resolve("absent").toString()))
                .andExpect(jsonPath("$.status").value("MISSING"));
        // Browse lists entries in two separate arrays, files and directories, each item carrying a
        // name.
        mvc.perform(get("/api/filesystem/browse").param("path", dir.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.files[*].name", hasItem("notes.txt")))
                .andExpect(jsonPath("$.directories[*].name", hasItem("photos")));
    }

    @Test
    void sizeEstimateSkipsAFolderTheServerCannotRead() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "hello");
        Path locked = Files.createDirectory(dir.resolve("locked"));
        Files.writeString(locked.resolve("hidden.txt"), "unseen");
        // An empty permission set makes the folder unreadable to an ordinary user.
        Files.setPosixFilePermissions(locked, Set.of());
        try {
            // A user who can still read the folder, such as root, makes the case meaningless, so
            // it is skipped rather than failed.
            assumeFalse(Files.isReadable(locked), "this user reads every folder");
            // The 5 bytes and 1 file are just "hello" in notes.txt. The 6 bytes of hidden.txt must
            // be left out, so the estimate skips the unreadable folder and still answers 200
            // instead of failing.
            mvc.perform(get("/api/filesystem/size").param("path", dir.toString()))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.bytes").value(5))
                    .andExpect(jsonPath("$.files").value(1));
        } finally {
            // Owner permissions are restored in finally, even when the assumption aborts, so the
            // temp folder and its contents can be deleted afterwards.
            Files.setPosixFilePermissions(locked, PosixFilePermissions.fromString("rwx------"));
        }
    }
}
