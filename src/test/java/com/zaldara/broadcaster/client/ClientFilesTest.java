/*
 * Checks two file jobs of the client against a temporary folder: VoicePackageArchive.extract,
 * which answers with a message string and is expected to give an empty string on success, and
 * GitApkUpdate's size and SHA-256 checks on a downloaded APK together with its download from the
 * default update host. The zip helper writes each file entry's own name as its UTF-8 content. A
 * test can therefore read back an extracted file and compare it with its path.
 */
package com.zaldara.broadcaster.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client's file work: voice packages and the checks on a downloaded update. */
public class ClientFilesTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so archives and APKs
     * never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Names ending in "/" become directory entries with no data. With no arguments it gives a
     * valid zip that has no entries at all.
     */
    File zip(String... entries) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test public void extractsVoicePackagesInsideTheirFolder() throws Exception {
        File voice = new File(folder.getRoot(), "voice");
        assertEquals("", VoicePackageArchive.extract(zip("ru/", "ru/hello.wav").getPath(), voice.getPath()));
        assertEquals("ru/hello.wav", new String(Files.readAllBytes(new File(voice, "ru/hello.wav").toPath()), StandardCharsets.UTF_8));
        // A "../" entry would land beside the voice folder, so the test also checks that nothing
        // was written there.
        assertEquals("Invalid voice entry", VoicePackageArchive.extract(zip("../escape.wav").getPath(), voice.getPath()));
        assertFalse(new File(folder.getRoot(), "escape.wav").exists());
        // "./a.wav" resolves to the same file as "a.wav", and this duplicate is expected to be
        // refused with the same message as an escaping entry.
        assertEquals("Invalid voice entry", VoicePackageArchive.extract(zip("a.wav", "./a.wav").getPath(), voice.getPath()));
        assertEquals("Empty voice archive", VoicePackageArchive.extract(zip().getPath(), voice.getPath()));
    }

    @Test public void verifiesDownloadedApks() throws Exception {
        File apk = folder.newFile("edge-client-2.apk");
        byte[] content = "apk bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(apk.toPath(), content);
        StringBuilder sha = new StringBuilder();
        // Masking with 255 keeps each byte in 0..255, so each of the 32 digest bytes gives exactly
        // two uppercase hex digits, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) sha.append(String.format("%02X", b & 255));
        GitApkUpdate.verifyFile(apk, content.length, sha.toString());
        assertEquals("Invalid APK size or checksum metadata",
                assertThrows(Exception.class, () -> GitApkUpdate.verifyFile(apk, content.length + 1, sha.toString())).getMessage());
        // Flips only the last hex digit ('0' becomes '1', any other digit becomes '0'), so the
        // checksum keeps its 64-character form but can never match.
        String wrong = sha.substring(0, 63) + (sha.charAt(63) == '0' ? "1" : "0");
        assertEquals("APK SHA-256 mismatch", assertThrows(Exception.class, () -> GitApkUpdate.verifyFile(apk, content.length, wrong)).getMessage());
        URL url = new URL(MaintainService.defaultUpdateHost + apk.getName());
        long[] progress = new long[2];
        // The callback records the last (received, total) pair, and after a complete download both
        // are expected to equal the file length.
        GitApkUpdate.download(url, apk, content.length, sha.toString(), (received, total) -> { progress[0] = received; progress[1] = total; });
        assertArrayEquals(new long[]{content.length, content.length}, progress);
        assertArrayEquals(content, Files.readAllBytes(apk.toPath()));
        assertEquals("Untrusted update URL", assertThrows(Exception.class,
                () -> GitApkUpdate.download(new URL("https://elsewhere.example/a.apk"), apk, content.length, wrong)).getMessage());
        // A refused download is expected to delete the target file, even though the file held a
        // valid APK before the call.
        assertFalse(apk.exists());
    }
}
