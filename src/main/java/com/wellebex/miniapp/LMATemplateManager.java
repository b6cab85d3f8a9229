/*
 * Keeps one shared map from app id to LMAInfo and manages the template version directories under
 * AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp". prepareDefaultTemplate unpacks each zip in
 * the assets "miniapp" folder into a subdirectory named after it, unless that subdirectory already
 * exists. The version pickers list those subdirectories, keep names made only of dot-separated
 * digit groups, give each a positional weight and return the heaviest; a "test" entry overrides
 * both. getMatchTemplateVersion writes its choice back into the app's LMAInfo, and the path, URL
 * and JS getters build file locations from that choice, so putAppInfo must run first or "1.0.0" is
 * used.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LMATemplateManager {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static LMATemplateManager mInstance;
    /**
     * One LMAInfo per app id; putting the same id again replaces the earlier value.
     */
    private HashMap<String, LMAInfo> mAppInfoList;

    private LMATemplateManager() {
        mAppInfoList = new HashMap<>();
    }

    public static LMATemplateManager getInstance() {
        if (mInstance == null) {
            mInstance = new LMATemplateManager();
        }
        return mInstance;
    }

    /**
     * 设置小程序AppInfo
     */
    public void putAppInfo(String appId, LMAInfo value) {
        // An empty id or a null info is ignored without any error.
        if (TextUtils.isEmpty(appId) || value == null) {
            return;
        }
        if (mAppInfoList != null) {
            mAppInfoList.put(appId, value);
        }
    }

    /**
     * 小程序模板预埋
     */
    public void prepareDefaultTemplate() {
        // The root must exist before unpacking; mkdir creates only this last level, so its parent
        // must already be present.
        String defaultTemplatepath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp";
        if (!GmuUtils.fileIsExists(defaultTemplatepath)) {
            File file = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp");
            file.mkdir();
        }

        String versionlistPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp";
        try {
            String[] fileNames = null;
            fileNames = HybridCore.getInstance().getContext().getAssets().list("miniapp");
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    String fileFullName = fileNames[i];
                    // Drops the last four characters, the archive extension, so "1.2.0.zip"
                    // becomes the directory name "1.2.0".
                    String fileName = fileFullName.substring(0, fileFullName.length() - 4);
                    String templateFile = versionlistPath + "/" + fileName;
                    // A version directory that already exists is never refreshed from assets, even
                    // if the bundled zip differs.
                    if (!GmuUtils.fileIsExists(templateFile)) {
                        try {
                            // The trailing slash matters because unZipTemplate appends entry names
                            // directly to this path.
                            unZipTemplate(HybridCore.getInstance().getContext(), "miniapp/" + fileFullName, templateFile + "/");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Removes a partly unpacked directory so the next call retries instead
                            // of skipping it as already present.
                            deleteTemplateDir(new File(templateFile));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPreloadTemplateUrl() {
        String preloadVersion = getPreloadTemplateVersion();
        if (TextUtils.isEmpty(preloadVersion)) {
            return "";
        } else {
            // Returns an empty string, not a path, when no numeric version directory exists.
            return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/" + preloadVersion + "/template.html";
        }
    }

    public String getPreloadTemplateVersion() {
        // When a "test" entry exists it always wins over numeric versions.
        if (GmuUtils.fileIsExists(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/test")) {
            LogUtils.d("LMATemplatePreload", "select test version");
            return "test";
        }

        File file = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp");
        if (!file.exists() || !file.isDirectory()) {
            return "";
        }
        String[] templateList = file.list();
        if (templateList == null) {
            return "";
        }
        // max is the largest number of segments in any name and maxlength the longest digit
        // segment seen. Digit segments read before a rejected segment still widen maxlength.
        int max = 0;
        int maxlength = 0;
        ArrayList<String[]> versionSplit = new ArrayList<>();
        ArrayList<String> templateVersionList = new ArrayList<>();

        for (int i = 0; i < templateList.length; i++) {
            String[] allpart = templateList[i].split("\\.");
            for (int j = 0; j < allpart.length; j++) {
                if (!TextUtils.isDigitsOnly(allpart[j])) {
                    // Blanking the slot marks the name as rejected, so the check below leaves it
                    // out of both lists.
                    templateList[i] = "";
                    break;
                } else {
                    if (allpart[j].length() > maxlength) {
                        maxlength = allpart[j].length();
                    }
                }
            }
            if (!TextUtils.isEmpty(templateList[i])) {
                // versionSplit and templateVersionList stay index-aligned, so the winning index in
                // versionSplit names the directory in templateVersionList.
                versionSplit.add(allpart);
                templateVersionList.add(templateList[i]);
                if (allpart.length > max) {
                    max = allpart.length;
                }
            }
        }

        // 按版本号各段计算权重，选取权重最大的版本
        int maxPart = -1, score = -1;
        for (int i = 0; i < versionSplit.size(); i++) {
            String[] allpart = versionSplit.get(i);
            int weight = 0, curIdx = 0;
            // Each segment is shifted left by maxlength decimal digits per position, so earlier
            // segments dominate and missing trailing segments count as zero. With "1.2.10" and
            // "1.10.0" (max 3, maxlength 2): 10000+200+10=10210 versus 10000+1000+0=11000, so
            // "1.10.0" wins.
            for (int k = max; k > 0; k--) {
                if (curIdx < allpart.length) {
                    weight += (Integer.valueOf(allpart[curIdx]) * Math.pow(10, maxlength * (k - 1)));
                    curIdx++;
                } else {
                    curIdx++;
                }
            }
            LogUtils.d("LMATemplateMgr", "version weight=" + weight);
            // The comparison is strict, so on equal weights the name listed earlier is kept;
            // File.list gives no fixed order.
            if (weight > score) {
                maxPart = i;
                score = weight;
            }
        }

        String matchTemplateVersion = "";
        // Stays empty when no directory name was purely numeric.
        if (maxPart != -1 && score != -1) {
            matchTemplateVersion = templateVersionList.get(maxPart);
        }

        return matchTemplateVersion;
    }


    /**
     * 匹配模板版本（选取与指定模板主版本号相同的最高本地版本，默认1.0.0）
     */
    public String getMatchTemplateVersion(String appId) {
        if (GmuUtils.fileIsExists(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/test")) {
            LogUtils.d("LMATemplateMgr", "select test version");
            return "test";
        }

        // "1.0.0" is the fallback whenever there is no info, no stored version, or no local match
        // with the same major number.
        if (mAppInfoList == null) {
            return "1.0.0";
        }
        LMAInfo info = mAppInfoList.get(appId);
        String templateversion = "1.0.0";
        if (info != null) {
            String orinTemplateversion = info.getTemplateVersion();
            if (!TextUtils.isEmpty(orinTemplateversion)) {
                String newtemplateversion = selectMatchVersion(orinTemplateversion);
                if (!TextUtils.isEmpty(newtemplateversion)) {
                    templateversion = newtemplateversion;
                    // Storing the substituted version means later calls start from the locally
                    // chosen version rather than the one first supplied.
                    info.setTemplateVersion(templateversion);
                }
            }
        }
        LogUtils.d("LMATemplateMgr", "select " + templateversion + " version");
        return templateversion;
    }

    public String getMatchTemplatePath( String appId) {
        // Points to core/miniapp.thread.js inside the chosen version directory.
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/" + getMatchTemplateVersion(appId) + "/core/miniapp.thread.js";
    }

    public String getMatchTemplateURL( String appId) {
        // Points to template.html inside the chosen version directory.
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/" + getMatchTemplateVersion(appId) + "/template.html";
    }
    /**
     * 获取JS源代码
     *
     * @return JS源代码
     */
    public String getFrameworkJS( String appId) {
        // Each call repeats version matching, so the script read follows whatever directories
        // exist at that moment.
        return GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), getMatchTemplatePath(appId));
    }

    /**
     * 取出磁盘文件中zip包每一个资源文件放到本地制定路径
     *
     * @param filePath      文件路径
     * @param templatePath  解压的目录
     * @throws IOException
     */
    public void unZipTemplateDisk(String filePath, String templatePath) throws IOException {
        // Same unpacking rules as unZipTemplate, but reads the archive from a file on disk.
        String entryName;
        // One 1 MiB buffer is reused for every entry.
        byte buffer[] = new byte[1024 * 1024];
        int len;
        File file = new File(filePath);
        FileInputStream fip = new FileInputStream(file);

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fip));
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            entryName = zipEntry.getName();
            // Entries whose names contain "../" are skipped and not written.
            if (entryName.contains("../")) continue;
            if (zipEntry.isDirectory()) {
                String realPath;
                // A leading "www/" (4 characters) or "template/" (9 characters) is stripped so the
                // contents land directly in templatePath; "template/core/a.js" becomes
                // templatePath + "core/a.js".
                if (entryName.startsWith("www/")) {
                    realPath = templatePath + entryName.substring(4);
                } else if (entryName.startsWith("template/")) {
                    realPath = templatePath + entryName.substring(9);
                } else {
                    realPath = templatePath + entryName;
                }
                File dist = new File(realPath);
                // 创建目录
                if (!dist.exists())
                    dist.mkdirs();

            } else {
                File destFile;
                String realPath;
                if (entryName.startsWith("www/")) {
                    realPath = templatePath + entryName.substring(4);
                    destFile = new File(realPath);
                } else if (entryName.startsWith("template/")) {
                    realPath = templatePath + entryName.substring(9);
                    destFile = new File(realPath);
                } else {
                    destFile = new File(templatePath + entryName);
                }
                // Parent directories are made here because a file entry may come before, or
                // without, its directory entry.
                if (!destFile.exists()) {
                    File parentFile = destFile.getParentFile();

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    destFile.createNewFile();
                }
                // Opening the stream truncates any existing file, so a repeated unpack overwrites
                // files.
                FileOutputStream fos = new FileOutputStream(destFile);
                if (fos != null) {
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // each file gets only its own bytes.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }
                zipInputStream.closeEntry();

            }

        }

        // Closing the zip stream also closes the wrapped file stream.
        zipInputStream.close();

    }

    /**
     * 取出zip包每一个资源文件放到本地制定路径
     *
     * @param context       全局上下文 {@link Context}
     * @param templateStream 模板asset包路径
     * @param templatePath  解压的目录
     * @throws IOException
     */
    public void unZipTemplate(Context context, String templateStream, String templatePath) throws IOException {
        String entryName;
        byte buffer[] = new byte[1024 * 1024];
        int len;
        // templateStream is an asset-relative path such as "miniapp/1.0.0.zip", as built by
        // prepareDefaultTemplate.
        InputStream is = context.getAssets().open(templateStream);

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            entryName = zipEntry.getName();
            if (entryName.contains("../")) continue;
            if (zipEntry.isDirectory()) {
                File dist;
                // Same prefix mapping as the disk variant: "www/" and "template/" are removed
                // before joining with templatePath.
                if (entryName.startsWith("www/")) {
                    dist = new File(templatePath + entryName.substring(4));
                } else if (entryName.startsWith("template/")) {
                    dist = new File(templatePath + entryName.substring(9));
                } else {
                    dist = new File(templatePath + entryName);
                }
                // 创建目录
                if (!dist.exists())
                    dist.mkdirs();

            } else {
                File destFile;
                if (entryName.startsWith("www/")) {
                    destFile = new File(templatePath + entryName.substring(4));
                } else if (entryName.startsWith("template/")) {
                    destFile = new File(templatePath + entryName.substring(9));
                } else {
                    destFile = new File(templatePath + entryName);
                }
                // Missing parents are created before the file so the output stream can open.
                if (!destFile.exists()) {
                    File parentFile = destFile.getParentFile();

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    destFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(destFile);
                if (fos != null) {
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }
                zipInputStream.closeEntry();

            }
        }
        // Closing the zip stream also closes the asset stream.
        zipInputStream.close();
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; listFiles gives
     * null for plain files, which ends the recursion.
     */
    private void deleteTemplateDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTemplateDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Unlike getPreloadTemplateVersion, considers only directories whose first segment equals that
     * of the requested version, and returns the highest of those rather than the closest.
     */
    private String selectMatchVersion(String templateVersion) {
        if (TextUtils.isEmpty(templateVersion)) {
            return "";
        }
        File file = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp");
        if (!file.exists() || !file.isDirectory()) {
            return "";
        }
        String[] templateList = file.list();
        if (templateList == null) {
            // A failed listing yields "1.0.0", which the caller then stores, while a missing
            // directory yields "" and leaves the default unchanged.
            return "1.0.0";
        }
        int max = 0;
        // maxlength starts at 1 and max at the requested segment count, so weights always use at
        // least as many positions as the requested version.
        int maxlength = 1;
        String[] allpartfortemplate = templateVersion.split("\\.");
        String xpart = allpartfortemplate[0];
        max = allpartfortemplate.length;
        ArrayList<String[]> versionSplit = new ArrayList<>();
        ArrayList<String> templateVersionList = new ArrayList<>();
        // 只保留主版本号相同的本地模板
        for (int i = 0; i < templateList.length; i++) {
            if (TextUtils.isEmpty(templateList[i])) {
                continue;
            }
            String[] allpart = templateList[i].split("\\.");
            // Majors are compared as text, so "02" does not match "2". For requested "2.1" with
            // local "2.0.5", "2.3" and "1.9": "1.9" is dropped; max 3, maxlength 1 gives 205 and
            // 230, so "2.3" is chosen.
            if (!allpart[0].equals(xpart)) {
                continue;
            }
            for (int j = 0; j < allpart.length; j++) {
                if (!TextUtils.isDigitsOnly(allpart[j])) {
                    templateList[i] = "";
                    break;
                } else {
                    if (allpart[j].length() > maxlength) {
                        maxlength = allpart[j].length();
                    }
                }
            }
            if (!TextUtils.isEmpty(templateList[i])) {
                versionSplit.add(allpart);
                templateVersionList.add(templateList[i]);
                if (allpart.length > max) {
                    max = allpart.length;
                }
            }
        }
        LogUtils.d("LMATemplateMgr", "max=" + max + ",itemmax=" + maxlength);

        // 按版本号各段计算权重，选取权重最大的版本
        int maxPart = -1, score = -1;
        for (int i = 0; i < versionSplit.size(); i++) {
            String[] allpart = versionSplit.get(i);
            int weight = 0, curIdx = 0;
            for (int k = max; k > 0; k--) {
                if (curIdx < allpart.length) {
                    weight += (Integer.valueOf(allpart[curIdx]) * Math.pow(10, maxlength * (k - 1)));
                    curIdx++;
                } else {
                    curIdx++;
                }
            }
            LogUtils.d("LMATemplateMgr", "version weight=" + weight);
            if (weight > score) {
                maxPart = i;
                score = weight;
            }
        }

        String matchTemplateVersion = "";
        if (maxPart != -1 && score != -1) {
            matchTemplateVersion = templateVersionList.get(maxPart);
        }

        return matchTemplateVersion;
    }

    /**
     * Returns null for an empty id or an id never put.
     */
    public LMAInfo getAppInfo(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        if (mAppInfoList != null) {
            return mAppInfoList.get(appId);
        }
        return null;
    }

    /**
     * Removing an unknown or empty id does nothing.
     */
    public void deleteAppInfo(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        if (mAppInfoList != null) {
            mAppInfoList.remove(appId);
        }
    }

    /**
     * True also when matching fell back to the default "1.0.0"; a "test" entry makes it false.
     */
    public boolean is100Version(String appId) {
        return "1.0.0".equals(getMatchTemplateVersion(appId));
    }
}
