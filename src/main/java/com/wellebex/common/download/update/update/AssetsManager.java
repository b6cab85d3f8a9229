/*
 * Copies bundled asset files and folders into the app's private docRoot/assets area, and extracts
 * "res/" entries from a zip archive into a chosen folder. The static copy methods recurse through
 * asset folders. A path counts as a file when listing it returns nothing, or when opening it as a
 * stream succeeds. getFileName cuts a path down to its last part to name the target.
 * buildEntryPath turns a zip entry name into a nested file path and creates the parent folders it
 * needs.
 */
package com.wellebex.common.download.update.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/***
 * 资源管理
 */
public class AssetsManager {
    private static final String TAG = AssetsManager.class.getName();
    private final Context context;
    private final String baseUrl;
    private boolean debug = false;
    private File assetsRoot = null;

    public AssetsManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can NOT be null");
        }
        this.context = context;
        // getDir creates the docRoot folder if it is absent and returns it, so baseUrl is a
        // private path fixed for the life of this object.
        this.baseUrl = context.getDir("docRoot", Context.MODE_PRIVATE).getPath();
        this.assetsRoot = new File(baseUrl, "assets");
    }

    public Context getContext() {
        return context;
    }

    public String getBaseUrl() {
        // In debug mode callers get the literal "android_asset" instead of the private path, while
        // getAssetsPath still reports the docRoot/assets folder.
        return debug ? "android_asset" : baseUrl;
    }

    public String getAssetsPath() {
        return assetsRoot.getAbsolutePath();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    private void init() {
        // Copies hybrid and www only when the assets folder does not yet exist. In debug mode it
        // copies on every call of init, so debug runs refresh from the packaged assets.
        if (debug || !assetsRoot.exists()) {
            copyAssetFiles(context.getAssets(), "hybrid", assetsRoot.getAbsolutePath() + File.separator + "hybrid");
            copyAssetFiles(context.getAssets(), "www", assetsRoot.getAbsolutePath() + File.separator + "www");
        }
    }

    /**
     * 将assets目录下面的文件复制到data/data/xxx/files下面。
     * 支持目录的复制。
     *
     * @param am        AssetManager
     * @param assetPath 要拷贝的文件或目录。 例如：assets下面有个目录test,拷贝此目录，可设置参数为 test
     * @param targetDir 要拷贝到那个目录下面。如： /data/data/xxx/files/
     */
    public static void copyAssetFiles(AssetManager am, String assetPath, String targetDir) {
        if (am == null || assetPath == null || targetDir == null) {
            return;
        }
        try {
            // AssetManager.list gives the children of a folder and an empty array for a plain
            // file, which is how a top-level file is recognised.
            String[] fileList = am.list(assetPath);
            // 是文件
            if (fileList.length == 0) {
                copyFile(am, assetPath, targetDir);
                return;
            }
            // 是目录
            for (int i = 0; i < fileList.length; i++) {
                String filename = fileList[i];
                String srcPath = assetPath + File.separator + filename;
                // 可能是文件，也可能是目录
                try {
                    // Each child is first tried as a file. Opening a folder as an asset stream
                    // throws, and copyFile deletes the placeholder it made before rethrowing. The
                    // catch then recurses into the folder, with targetDir extended by the folder's
                    // name.
                    copyFile(am, srcPath, targetDir);
                } catch (Exception err) {
                    // 失败继续当目录处理
                    copyAssetFiles(am, srcPath, targetDir + File.separator + filename);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private static void copyFile(AssetManager am, String assetPath, String targetDir) throws Exception {
        // The target keeps only the last part of assetPath, e.g. "www/js/app.js" copied into "/d"
        // becomes "/d/app.js". An existing file is deleted first so the copy starts empty.
        File targetFile = new File(targetDir, getFileName(assetPath));
        File parentFile = targetFile.getParentFile();
        if (targetFile.exists()) {
            targetFile.delete();
        } else {
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
        }

        try {
            // If the file can't be created the copy is skipped without an exception, so the caller
            // carries on as if it succeeded.
            targetFile.createNewFile();
        } catch (IOException e) {
            return;
        }

        InputStream is = null;
        try {
            is = am.open(assetPath);
        } catch (IOException e) {
            targetFile.delete();
            throw new Exception(e.getMessage(), e);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            return;
        }

        try {
            int len = -1;
            byte[] buffer = new byte[4096];
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            try {
                fos.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * 获得一个文件名称。 特殊处理，如果文件名称为空，则新建一个唯一文件名。
     *
     * @param name 文件路径
     * @return 文件名称
     */
    private static String getFileName(String name) {
        // Example: "hybrid/www/index.html" splits on slash or backslash into hybrid, www and
        // index.html, and the last non-blank part "index.html" is returned. A null or all-blank
        // path keeps the random UUID.
        String result = UUID.randomUUID().toString();
        if (name == null) {
            return result;
        }
        String regex = "[\\/]";
        String[] array = name.split(regex);
        for (int i = 0; i < array.length; i++) {
            String temp = array[i];
            if (temp.trim().length() > 0) {
                result = temp.trim();
            }
        }
        return result;
    }

    /**
     * 解压Asrc到指定目录
     *
     * @param ASRCPath ASRC文件路径
     * @param unzipDir 解压目录
     * @throws IOException
     */
    public static void extractASRC(String ASRCPath, String unzipDir) throws IOException {
        ZipFile zipFile = new ZipFile(ASRCPath);
        Enumeration<?> entries = zipFile.entries();
        byte buffer[] = new byte[4096];
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName();
            // Only file entries under "res/" are written, and they keep the "res/" prefix in the
            // output path. Names containing "../" are left out.
            if (entryName.contains("../") || entry.isDirectory())// 防止路径攻击
            {
                continue;
            }
            if (!entryName.startsWith("res/"))
                continue;
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(
                    buildEntryPath(unzipDir, entryName)));
            InputStream inputStream = zipFile.getInputStream(entry);
            BufferedInputStream in = new BufferedInputStream(inputStream);
            int size = 0;
            while ((size = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, size);
            }
            in.close();
            out.close();
        }
        zipFile.close();
    }

    private static File buildEntryPath(String unzipDir, String entryName) {
        // Example: "res/img/a.png" under "/u" walks res then img to give the parent /u/res/img,
        // creates it if missing, and returns /u/res/img/a.png. An empty last part would return the
        // folder itself.
        String[] paths = entryName.split("/");
        File parentPath = new File(unzipDir);
        if (paths.length > 1) {
            for (int i = 0; i < paths.length - 1; i++) {
                parentPath = new File(parentPath, paths[i]);
            }
        }
        if (!parentPath.exists()) {
            parentPath.mkdirs();
        }
        File file = parentPath;
        if (!TextUtils.isEmpty(paths[paths.length - 1])) {
            file = new File(parentPath, paths[paths.length - 1]);
        }
        return file;
    }
}
