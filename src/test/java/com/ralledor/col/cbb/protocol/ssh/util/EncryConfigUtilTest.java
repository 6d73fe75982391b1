/*
 * Checks that EncryConfigUtil.setConfig reads etc/protocol.ssh.json under the APP_ROOT system
 * property and copies its algorithm lists into JSch's global cipher and MAC settings, falling back
 * to the Constants defaults when the file is missing or invalid. JSch's config is static, so every
 * test reloads it afterwards.
 */
package com.ralledor.col.cbb.protocol.ssh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jcraft.jsch.JSch;
import com.ralledor.col.cbb.protocol.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryConfigUtilTest {

    @TempDir
    Path appRoot;

    @AfterEach
    void restore() {
        // Clears APP_ROOT before reloading so that the temp directory's settings do not stay in
        // JSch's global config for later tests.
        System.clearProperty("APP_ROOT");
        EncryConfigUtil.setConfig();
    }

    private void setConfig(String json) throws IOException {
        System.setProperty("APP_ROOT", appRoot.toString());
        // With null no file is written, which tests the missing-file case while APP_ROOT still
        // points at the empty temp directory.
        if (json != null) {
            Files.createDirectories(appRoot.resolve("etc"));
            Files.writeString(appRoot.resolve("etc").resolve("protocol.ssh.json"), json);
        }
        EncryConfigUtil.setConfig();
    }

    private static void assertAlgorithms(String ciphers, String macs) {
        assertEquals(ciphers, JSch.getConfig("cipher.c2s"));
        assertEquals(ciphers, JSch.getConfig("cipher.s2c"));
        assertEquals(macs, JSch.getConfig("mac.c2s"));
        assertEquals(macs, JSch.getConfig("mac.s2c"));
    }

    @Test
    void settingsFileSetsJschAlgorithms() throws IOException {
        setConfig("{\"encryption_algorithms\": [\"aes128-ctr\", \"aes256-ctr\"], \"macs\": [\"hmac-sha2-256\"]}");
        // List items are joined with commas, in file order and without spaces.
        assertAlgorithms("aes128-ctr,aes256-ctr", "hmac-sha2-256");
    }

    @Test
    void missingFileFallsBackToDefaults() throws IOException {
        setConfig(null);
        assertAlgorithms(Constants.SecurityParams.getCiphersString(), Constants.SecurityParams.getMACString());
    }

    @Test
    void nonStringOrBlankListFallsBackToDefaults() throws IOException {
        // A single non-string item, or an empty list, sends both settings back to the defaults.
        setConfig("{\"encryption_algorithms\": [\"aes128-ctr\", 7], \"macs\": []}");
        assertAlgorithms(Constants.SecurityParams.getCiphersString(), Constants.SecurityParams.getMACString());
    }
}
