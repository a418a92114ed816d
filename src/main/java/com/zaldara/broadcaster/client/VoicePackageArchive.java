/*
 * Unpacks a zip archive into a target directory in one streaming pass, checking each entry before
 * it writes anything for it. Every entry's canonical path must stay under the target directory and
 * be unique. At most 2000 entries are accepted, and the uncompressed bytes of all files together
 * may not exceed 160 MiB. Each failure is thrown as an IOException and caught once at the end, so
 * callers only ever get the empty string or a message.
 */
package com.zaldara.broadcaster.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a voice package zip into a directory; returns "" on success or an error message. */
public final class VoicePackageArchive {
    private VoicePackageArchive() {}

    public static String extract(String zipPath, String targetDir) {
        File dest = new File(targetDir);
        try {
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // lets an existing target pass.
            if (!dest.mkdirs() && !dest.isDirectory()) {
                throw new IOException("Cannot create voice directory");
            }
            // The trailing separator stops a sibling such as /data/voice2 from matching the root
            // /data/voice/.
            String root = dest.getCanonicalPath() + File.separator;
            int files = 0;
            long total = 0L;
            HashSet<String> paths = new HashSet<>();
            byte[] buffer = new byte[65536];
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Counted before any check, so directory entries count too; the 2001st entry
                    // fails.
                    if (++files > 2_000) throw new IOException("Too many voice files");
                    String name = entry.getName();
                    File out = new File(dest, name);
                    String outPath = out.getCanonicalPath();
                    // Example: with root /data/voice/, an entry ../x resolves to /data/x and is
                    // rejected; a second entry resolving to an already seen path makes paths.add
                    // return false.
                    if (!outPath.startsWith(root) || name.contains("\\") || name.startsWith("/") || !paths.add(outPath)) {
                        throw new IOException("Invalid voice entry");
                    }
                    if (entry.isDirectory()) {
                        if (!out.mkdirs() && !out.isDirectory()) throw new IOException("Directory failed");
                        continue;
                    }
                    File parent = out.getParentFile();
                    // out lies under dest after the check above, so it always has a parent.
                    if (!parent.mkdirs() && !parent.isDirectory()) throw new IOException("Directory failed");
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                        int read;
                        // zis.read returns only the bytes of the current entry and -1 at its end,
                        // so each file gets exactly its own data.
                        while ((read = zis.read(buffer)) != -1) {
                            total += read;
                            // The limit is 167,772,160 bytes summed over all entries; it is
                            // checked before writing, so the chunk that crosses it is not written,
                            // though files already written stay on disk.
                            if (total > 160L * 1024L * 1024L) throw new IOException("Voice package exceeds limit");
                            os.write(buffer, 0, read);
                        }
                    }
                }
            }
            // An archive with no entries is treated as an error.
            if (files == 0) throw new IOException("Empty voice archive");
            return "";
        } catch (IOException ex) {
            // Falls back to a fixed text because an IOException may carry no message.
            return ex.getMessage() == null ? "Extraction failed" : ex.getMessage();
        }
    }
}
