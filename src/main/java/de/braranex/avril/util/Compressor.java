package de.braranex.avril.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes the given files into one zip archive, each under its base name, e.g.
     * "/sdcard/.avril/log.txt" becomes the entry "log.txt". An existing archive is overwritten.
     * Blocks while writing, so it belongs on a worker thread.
     */
    public static void zip(String[] fileNames, String zipFileName) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFileName)))) {
            for (String fileName : fileNames) {
                File file = new File(fileName);
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                }
            }
        }
    }
}
