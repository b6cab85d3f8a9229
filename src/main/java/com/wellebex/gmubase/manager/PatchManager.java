/*
 * Assembles a new package folder from an old one in three steps: copy the old folder, delete the
 * listed files, then extract the diff archive. The extracted files are then checked against the
 * counts the patch bean carries. Any failure after the copy starts removes the half-built folder,
 * so the caller gets either a complete new version or none.
 */
package com.wellebex.gmubase.manager;

import com.wellebex.gmubase.bean.PatchBean;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

/**
 * Builds a package version from the one before it and a diff: a copy of the old folder, less the
 * files the diff drops, plus the new files of its diff.zip.
 */
public class PatchManager {

    private static PatchManager sInstance;

    public static synchronized PatchManager getInstance() {
        if (sInstance == null) {
            sInstance = new PatchManager();
        }
        return sInstance;
    }

    /**
     * Writes the version at newDir from oldDir and patch. False (and no newDir) when the old version
     * is missing or the diff's new files are not the count and size patchMetadata.json gives.
     */
    public boolean combinePatchFile(String oldDir, String newDir, PatchBean patch) {
        File oldFolder = new File(oldDir);
        File newFolder = new File(newDir);
        if (!oldFolder.isDirectory() || patch == null || patch.getLocalDiffZipPath() == null) {
            return false;
        }
        // Clearing newDir first keeps files of an earlier attempt from surviving into the result.
        GmuUtils.deleteFolder(newDir);
        try {
            FileTool.copyDirectory(oldFolder, newFolder);
            // The trailing separator stops a sibling such as "pkg2" from passing the prefix check
            // meant for "pkg". Every deleted path and extracted entry must resolve inside this
            // folder, or the whole build fails.
            String base = newFolder.getCanonicalPath() + File.separator;
            JSONArray delFiles = patch.getDelFilesLsit();
            if (delFiles != null) {
                for (int i = 0; i < delFiles.length(); i++) {
                    File del = new File(newFolder, delFiles.optString(i));
                    if (!del.getCanonicalPath().startsWith(base)) {
                        throw new IOException("deleted file outside the package: " + delFiles.optString(i));
                    }
                    // A listed file that is already missing is ignored, since the result of delete
                    // is not checked.
                    del.delete();
                }
            }
            int count = 0;
            long size = 0;
            ZipFile zip = new ZipFile(patch.getLocalDiffZipPath());
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File out = new File(newFolder, entry.getName());
                    if (!out.getCanonicalPath().startsWith(base)) {
                        throw new IOException("diff entry outside the package: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    // Only file entries are counted, and their bytes, as returned by
                    // FileTool.copy, are summed; directory entries count toward neither.
                    size += FileTool.copy(zip.getInputStream(entry), new FileOutputStream(out));
                    count++;
                }
            } finally {
                zip.close();
            }
            // Example: metadata giving 3 files and 1200 bytes passes only when exactly 3 file
            // entries totalling 1200 bytes were written.
            if (count != patch.getNewFileCount() || size != patch.getNewFileSize()) {
                throw new IOException("diff has " + count + " files of " + size + " bytes");
            }
            return true;
        } catch (IOException e) {
            GmuUtils.deleteFolder(newDir);
            return false;
        }
    }
}
