/*
 * Patches live in HotPatch/<version> under the folder passed to initialize. unzipLibs extracts a
 * downloaded archive there and then writes an empty marker file named after the version.
 * initialize later prunes every version but the highest, reads the remaining one, checks its
 * marker, and, if it is newer than the APK, loads libunity.so and libil2cpp.so from it, then main
 * and hotupdate, and hands the folder to native init.
 */
package com.velvalix.androidhotupdate;

import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
* This class loads the hot patch library before libraries from APK.
*/
public final class bootstrap {
    private bootstrap() {}

    private static final int BUFFER_SIZE = 4096;
    private static final String logTag = "HotUpdate";
    private static final String hotPatchDirectoryName = "HotPatch";
    private static final String arm64 = "arm64-v8a";
    private static final String armv7 = "armeabi-v7a";
    private static final String x86 = "x86";
    /**
     * Set by initialize; every path helper resolves against it, so the helpers rely on initialize
     * having stored it.
     */
    private static String internalLibFolderPath;

    public static void initialize(String internalLibFolderPath, String apkVersion, boolean skipBindingGen) {
        bootstrap.internalLibFolderPath = internalLibFolderPath;
        Log.d(logTag, "Java initialize");
        Log.d(logTag, String.format("APK version: %s", apkVersion));
        // Pruning first leaves only directories equal in version to the highest, so the first
        // listed entry read next is that version.
        deleteOutdatedHotPatches();
        String localHotPatchVersion = getLocalHotPatchVersion();
        if (isNullOrEmpty(localHotPatchVersion)) {
            return;
        }
        Log.d(logTag, String.format("Hot patch version: %s", localHotPatchVersion));
        if (!verifyHotPatch(localHotPatchVersion)) {
            return;
        }
        // APK "1.2.0" with patch "1.2.1" compares to -1, so the patch loads; an equal or older
        // patch stays on disk unused.
        if (compareVersions(apkVersion, localHotPatchVersion) < 0) {
            File hotPatchFolder = getHotPatchDirectory(localHotPatchVersion);
            // These two come from the patch folder by absolute path, before main and hotupdate are
            // loaded by name.
            System.load(combinePath(hotPatchFolder, "libunity.so"));
            System.load(combinePath(hotPatchFolder, "libil2cpp.so"));
            System.loadLibrary("main");
            System.loadLibrary("hotupdate");
            init(hotPatchFolder.getAbsolutePath(), skipBindingGen);
        }
    }

    private static File getHotPatchDirectory(String version) {
        return new File(internalLibFolderPath, String.format("%s/%s", hotPatchDirectoryName, version));
    }

    private static String combinePath(File dir, String libName) {
        return new File(dir, libName).getAbsolutePath();
    }

    private static void deleteOutdatedHotPatches() {
        File hotPatchFolder = new File(internalLibFolderPath, hotPatchDirectoryName);
        if (!hotPatchFolder.exists()) {
            return;
        }
        String[] versions = hotPatchFolder.list();
        if (versions.length <= 1) {
            return;
        }
        // The array has n-1 slots because the running latest is never stored. Trace
        // ["1.0","1.2","1.1"]: 1.0 vs 1.2 gives -2, so 1.0 is outdated and 1.2 becomes latest; 1.2
        // vs 1.1 gives 1, so 1.1 is outdated. Names comparing equal leave slots null, which the
        // loop below skips.
        String[] outDatedVersions = new String[versions.length - 1];
        String latestVersion = versions[0];
        int outdatedCount = 0;
        for (int i = 1; i < versions.length; i++) {
            String currentVersion = versions[i];
            int v = compareVersions(latestVersion, currentVersion);
            if (v < 0) {
                outDatedVersions[outdatedCount++] = latestVersion;
                latestVersion = currentVersion;
            } else if (v > 0) {
                outDatedVersions[outdatedCount++] = currentVersion;
            }
        }
        for (int i = 0; i < outDatedVersions.length; i++) {
            String outDatedVersion = outDatedVersions[i];
            Log.d(logTag, String.format("Delete hot patch: %s", outDatedVersion));
            if (isNullOrEmpty(outDatedVersion)) {
                continue;
            }
            File outDatedDirectory = new File(hotPatchFolder, outDatedVersions[i]);
            deleteDirectory(outDatedDirectory);
        }
    }

    /**
     * Returns whichever name the folder lists first, with no ordering of its own; it depends on
     * pruning having run just before.
     */
    private static String getLocalHotPatchVersion() {
        File hotPatchFolder = new File(internalLibFolderPath,hotPatchDirectoryName);
        if (!hotPatchFolder.exists()) {
            return null;
        }
        String[] versions = hotPatchFolder.list();
        if (versions.length > 0) {
            return versions[0];
        }
        return null;
    }

    /**
     * A patch counts as complete only when its folder holds a file named after the version, which
     * finalizeUnzipLibs creates after extraction succeeds.
     */
    private static boolean verifyHotPatch(String version) {
        File hotPatchFolder = getHotPatchDirectory(version);
        String[] rootFiles = hotPatchFolder.list();
        for (String rootFile : rootFiles) {
            if (!rootFile.equals(version)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    // Negative if v1 < v2, zero if equal, positive if v1 > v2
    private static int compareVersions(String v1, String v2) {
        // Parts missing on one side count as zero, so "1.2" equals "1.2.0"; "1.10" vs "1.9" gives
        // 10-9 = 1. A non-numeric part such as "0-beta" makes parseInt throw
        // NumberFormatException.
        String[] verArr1 = v1.split("\\.");
        String[] verArr2 = v2.split("\\.");
        int maxLength = Math.max(verArr1.length, verArr2.length);
        for (int i = 0; i < maxLength; i++) {
            int int1 = 0;
            int int2 = 0;
            if (i < verArr1.length) {
                int1 = Integer.parseInt(verArr1[i]);
            }
            if (i < verArr2.length) {
                int2 = Integer.parseInt(verArr2[i]);
            }
            if (int1 == int2) {
                continue;
            }
            // Returns the difference, not -1 or 1; callers only test the sign.
            return int1 - int2;
        }
        return 0;
    }

    /**
     * Walks SUPPORTED_ABIS in device preference order and returns the first of the three known
     * ABIs, or null if none matches.
     */
    public static String getSupportedAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.equalsIgnoreCase(arm64)) {
                return arm64;
            } else if (abi.equalsIgnoreCase(armv7)) {
                return armv7;
            } else if (abi.equalsIgnoreCase(x86)) {
                return x86;
            }
        }
        return null;
    }

    /**
     * Any exception during extraction or marker creation deletes the whole version folder, so a
     * partial extraction is left without a marker, and the method returns false.
     */
    public static boolean unzipLibs(String fileName, String version) {
        File versionDirectory = getHotPatchDirectory(version);
        try {
            Log.d(logTag, String.format("Unzip file: %s", fileName));
            unzip(fileName, versionDirectory);
            finalizeUnzipLibs(version, versionDirectory);
            Log.d(logTag, String.format("File unzipped: %s", fileName));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            deleteDirectory(versionDirectory);
            return false;
        }
    }

    private static void unzip(String fileName, File toDirectory) throws IOException {
        if (!toDirectory.exists()) {
            toDirectory.mkdirs();
        }
        // Canonical paths resolve ".." and symlinks, so an entry like "../x" resolves outside this
        // prefix; the equality case accepts an entry naming the directory itself.
        String toDirectoryPath = toDirectory.getCanonicalPath();
        try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(fileName))) {
            for (ZipEntry entry = inputStream.getNextEntry(); entry != null; entry = inputStream.getNextEntry()) {
                File targetFile = new File(toDirectory, entry.getName());
                // Reject entries that would be written outside the target directory
                String targetPath = targetFile.getCanonicalPath();
                if (!targetPath.equals(toDirectoryPath) && !targetPath.startsWith(toDirectoryPath + File.separator)) {
                    throw new IOException(String.format("Invalid zip entry: %s", entry.getName()));
                }
                // Parent folders are not created for files, so a file whose directory entry has
                // not come earlier makes FileOutputStream throw, which unzipLibs catches.
                if (!entry.isDirectory()) {
                    extractFile(inputStream, targetFile.getAbsolutePath());
                } else {
                    targetFile.mkdirs();
                }
                inputStream.closeEntry();
            }
        }
    }

    private static void extractFile(ZipInputStream inputStream, String toFile) throws IOException {
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(toFile))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 at the end of the current entry, so the loop copies exactly one
            // entry.
            while ((read = inputStream.read(bytesIn)) != -1) {
                outputStream.write(bytesIn, 0, read);
            }
        }
    }

    private static void finalizeUnzipLibs(String version, File directory) throws IOException {
        File versionFile = new File(directory, version);
        // Re-extracting over an existing version keeps its marker and only logs a warning.
        if (!versionFile.createNewFile()) {
            Log.w(logTag, String.format("File already exists: %s", versionFile.getAbsoluteFile()));
        }
    }

    /**
     * Depth-first recursive delete; delete results are not checked, so a file that cannot be
     * removed leaves its parent directories in place.
     */
    private static void deleteDirectory(File directory) {
        if (!directory.exists()) {
            Log.w(logTag, String.format("Directory not exist: %s", directory.getAbsolutePath()));
            return;
        }
        String[] contents = directory.list();
        for (String fileName : contents) {
            File content = new File(directory, fileName);
            if (content.isDirectory()) {
                deleteDirectory(content);
            } else {
                content.delete();
            }
        }
        directory.delete();
    }

    private static native void init(String hotPatchFolder, boolean skipBindingGen);
}
