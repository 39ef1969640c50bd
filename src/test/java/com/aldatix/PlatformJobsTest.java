package com.aldatix;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.hasItem;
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
        mvc.perform(get("/api/identity/current"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.identityId").value("dev-examiner"))
                .andExpect(jsonPath("$.authenticated").value(false));
    }

    @Test
    void filesystemPickerValidatesAndBrowses() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "hello");
        Files.createDirectory(dir.resolve("photos"));

        mvc.perform(get("/api/filesystem/validate").param("path", dir.toString()))
                .andExpect(jsonPath("$.status").value("READY"));
        mvc.perform(get("/api/filesystem/validate").param("path", dir.resolve("absent").toString()))
                .andExpect(jsonPath("$.status").value("MISSING"));
        mvc.perform(get("/api/filesystem/browse").param("path", dir.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.files[*].name", hasItem("notes.txt")))
                .andExpect(jsonPath("$.directories[*].name", hasItem("photos")));
    }
}
