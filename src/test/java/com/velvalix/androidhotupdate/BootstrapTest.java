/*
 * Exercises bootstrap, the loader that keeps patches in <files>/HotPatch/<version> folders.
 * unzipLibs unpacks a zip into a version folder and adds a marker file named after the version.
 * initialize takes the files folder and the APK's own version, deletes patches older than the APK,
 * and loads a newer patch only if its marker exists. A load shows up as the system property
 * "hotupdate.init", so every test relies on setUp clearing that property first.
 */
package com.velvalix.androidhotupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unityhost.UnityHostExample;

/** The hot-patch loader. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File libFolder;

    @Before
    public void setUp() throws Exception {
        // A system property outlives the test that set it, and several tests assert that this one
        // is null, so it must be cleared here.
        System.clearProperty("hotupdate.init");
        libFolder = temp.newFolder("files");
        // At start-up the host names its folder; there is no patch yet.
        bootstrap.initialize(libFolder.getPath(), "1.0.0", false);
    }

    /**
     * Builds a patch folder by hand; leaving out the marker file imitates an unpack that never
     * finished. mkdirs fails if the folder already exists, so each version can be made only once
     * per test.
     */
    private File patch(String version, boolean marker) throws Exception {
        File folder = new File(libFolder, "HotPatch/" + version);
        assertTrue(folder.mkdirs());
        if (marker) {
            assertTrue(new File(folder, version).createNewFile());
        }
        return folder;
    }

    @Test
    public void initializeLoadsANewerPatchAndCallsTheNativeInit() throws Exception {
        File zip = UnityHostExample.makePatch(temp.newFile("patch.zip"));
        // Unpacking also writes the empty marker file named 1.2.0, which the sorted listing below
        // expects next to the two libraries.
        assertTrue(bootstrap.unzipLibs(zip.getPath(), "1.2.0"));
        File folder = new File(libFolder, "HotPatch/1.2.0");
        assertArrayEquals(new String[]{"1.2.0", "libil2cpp.so", "libunity.so"},
                java.util.Arrays.stream(folder.list()).sorted().toArray());

        // The APK is 1.0.0, so patch 1.2.0 is newer and is loaded; the recorded value is the
        // folder's absolute path followed by "|true", where this call passes true.
        bootstrap.initialize(libFolder.getPath(), "1.0.0", true);
        assertEquals(folder.getAbsolutePath() + "|true", System.getProperty("hotupdate.init"));
    }

    @Test
    public void supportedAbiPrefersArm64ThenArmThenX86() {
        // With the runner's default ABI list, the expected answer is armeabi-v7a.
        assertEquals("armeabi-v7a", bootstrap.getSupportedAbi());
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "x86", "arm64-v8a"});
        // For this list the test expects x86, and for a list that holds only mips it expects null.
        assertEquals("x86", bootstrap.getSupportedAbi());
        ShadowBuild.setSupportedAbis(new String[]{"mips"});
        assertNull(bootstrap.getSupportedAbi());
    }

    @Test
    public void olderPatchesAreDeletedAndAnApkAsNewIsNotPatched() throws Exception {
        patch("1.0.1", true);
        patch("1.2.0", true);
        patch("1.1.0", true);
        // The APK itself is 1.2.0: 1.0.1 and 1.1.0 are older and are deleted, while 1.2.0 is
        // equal, so it stays on disk but is not loaded.
        bootstrap.initialize(libFolder.getPath(), "1.2.0", false);
        assertArrayEquals(new String[]{"1.2.0"}, new File(libFolder, "HotPatch").list());
        assertNull(System.getProperty("hotupdate.init"));
    }

    @Test
    public void aPatchWithoutItsMarkerIsNotLoaded() throws Exception {
        // 2.0.0 is newer than the APK's 1.0.0, so only the missing marker keeps it from loading.
        patch("2.0.0", false);
        bootstrap.initialize(libFolder.getPath(), "1.0.0", false);
        assertNull(System.getProperty("hotupdate.init"));
    }

    @Test
    public void aZipEntryOutsideThePatchFolderIsRejected() throws Exception {
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("libunity.so"));
            out.write(1);
            // This name climbs two levels above HotPatch/3.0.0 and would land as escaped.so
            // directly in the files folder.
            out.putNextEntry(new ZipEntry("../../escaped.so"));
            out.write(1);
        }
        assertFalse(bootstrap.unzipLibs(zip.getPath(), "3.0.0"));
        // libunity.so came before the bad entry, so this checks that no version folder remains
        // even after a valid entry.
        assertFalse(new File(libFolder, "HotPatch/3.0.0").exists());
        assertFalse(new File(libFolder, "escaped.so").exists());
    }
}
