package com.aldatix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts at com.aldatix, so the config subpackage is picked up.
 */
@SpringBootApplication
public class AldaTixApplication {
    public static void main(String[] args) {
        SpringApplication.run(AldaTixApplication.class, args);
    }
}
