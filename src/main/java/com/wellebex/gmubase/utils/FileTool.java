/*
 * File helpers for package handling. unzipFiles and copyDirectory both write through copy, which
 * closes both streams it is given. moveDirectory tries a rename first and falls back to copy and
 * delete, while encodeCRC32Stream checksums a list of files as one stream. All of them use 8 KB
 * buffers.
 */
package com.wellebex.gmubase.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip, move and checksum of package files.
 */
public class FileTool {

    /** Unpacks zip into destDir; entries that would land outside destDir are refused. */
    public static void unzipFiles(File zip, String destDir) throws IOException {
        File dest = new File(destDir);
        // The trailing separator keeps a sibling such as "/data/app2" from passing the prefix
        // check for "/data/app".
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A name such as "../x" resolves outside and is refused before anything is written
                // for it; entries processed earlier stay extracted.
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file's parent folder may have no directory entry of its own, so it is created
                // here.
                out.getParentFile().mkdirs();
                copy(zipFile.getInputStream(entry), new FileOutputStream(out));
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Moves the folder from to the place to (replacing what is there); false when it could not be
     * moved whole.
     */
    public static boolean moveDirectory(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (!src.isDirectory()) {
            return false;
        }
        // The target is cleared first, because renameTo won't replace an existing non-empty
        // folder; its old content is gone whether or not the move then succeeds.
        GmuUtils.deleteFolder(to);
        dst.getParentFile().mkdirs();
        // A rename only works within one filesystem; across mounts it returns false and the copy
        // path runs.
        if (src.renameTo(dst)) {
            return true;
        }
        try {
            copyDirectory(src, dst);
        } catch (IOException e) {
            // On a copy failure the source is kept, and whatever was already copied stays at the
            // target.
            return false;
        }
        GmuUtils.deleteFolder(from);
        return true;
    }

    /** CRC32 of the files' contents one after the other, as a decimal number. */
    public static String encodeCRC32Stream(List<String> paths) throws IOException {
        // One CRC runs over the files in sequence, so the order of paths changes the result;
        // getValue is the unsigned 32-bit value, 0 to 4294967295.
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        for (String path : paths) {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    crc.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return String.valueOf(crc.getValue());
    }

    /** Copies the folder src (or the file) with all it holds to dst. */
    public static void copyDirectory(File src, File dst) throws IOException {
        if (!src.isDirectory()) {
            // A plain file is copied directly, which also ends the recursion.
            copy(new FileInputStream(src), new FileOutputStream(dst));
            return;
        }
        dst.mkdirs();
        File[] children = src.listFiles();
        // listFiles gives null for an unreadable folder; dst is then left created and empty.
        if (children == null) {
            return;
        }
        for (File child : children) {
            copyDirectory(child, new File(dst, child.getName()));
        }
    }

    /** Copies in to out and closes both; the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when a read or write throws, input first.
        long total = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        } finally {
            in.close();
            out.close();
        }
        return total;
    }
}
