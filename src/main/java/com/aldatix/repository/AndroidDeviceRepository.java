/*
 * Spring Data repository for Android devices, with a lookup by serial number that is empty when no
 * device has it.
 */
package com.aldatix.repository;

import com.aldatix.domain.AndroidDevice;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AndroidDeviceRepository extends JpaRepository<AndroidDevice, Long> {

    Optional<AndroidDevice> findBySerialNumber(String serialNumber);
}
