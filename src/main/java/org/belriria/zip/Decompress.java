/*
 * Extracts every entry of a zip archive under a target folder, copying each file entry through one
 * 8 KB buffer into a file at the entry's relative path. An IOException is printed and swallowed,
 * so a failed archive leaves any files already written in place and _LastUnzipPath pointing at the
 * last one that finished.
 */
package org.belriria.zip;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a pack into a folder; _LastUnzipPath is the last file written, or null when none was.
 */
public class Decompress {
    public String _LastUnzipPath;
    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location, Activity activity) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    // A directory entry only creates folders and leaves _LastUnzipPath as it was.
                    file.mkdirs();
                    continue;
                }
                // The parent folders are made first, because an archive can list a file before its
                // directory entry or with no directory entry at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // This runs only after the output stream has closed without error, so a file that
                // failed partway is never recorded.
                _LastUnzipPath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
