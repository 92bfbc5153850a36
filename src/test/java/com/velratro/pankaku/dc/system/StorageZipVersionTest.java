/*
 * Checks StoragePlugin's folders, its SD card check and media scanning, AndroidZipPlugin's zip and
 * unzip round trip and its handling of bad input, and the version that VersionInfo reports, all
 * under Robolectric. Each test launches the host first and keeps its activity for the cache-path
 * check. The zip tests work inside a JUnit temporary folder that is removed after each test.
 */
package com.velratro.pankaku.dc.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.velratro.pankaku.dc.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class StorageZipVersionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void start() {
        // The activity returned here is the one whose cache directory getTemporaryCachePath must
        // report.
        activity = Host.launch();
    }

    @Test
    public void storagePathsAreMadeAndFilesScanned() {
        File data = new File(StoragePlugin.getPersistentDataPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DeluxeCafe"), data);
        // The test expects the getters themselves to have made these folders, since nothing else
        // here creates them.
        assertTrue(data.isDirectory());
        File pictures = new File(StoragePlugin.getPublicPictureDirectory());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pictures);
        assertTrue(pictures.isDirectory());
        assertEquals(activity.getCacheDir().getPath(), StoragePlugin.getTemporaryCachePath());
        StoragePlugin.callMediaScannerScanFile(data + "/shot.png");
        // Robolectric's shadow keeps every path passed to scanFile, which is how the scan request
        // is observed.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(data + "/shot.png"));
    }

    @Test
    public void sdCardIsAvailableOnlyWhenMountedReadWrite() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY must report the card as
        // unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StoragePlugin.isSDCardAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(StoragePlugin.isSDCardAvailable());
    }

    @Test
    public void zippedFilesUnzipBack() throws Exception {
        File menu = folder.newFile("menu.txt");
        Files.writeString(menu.toPath(), "espresso");
        File zip = new File(folder.getRoot(), "files.zip");
        // The first argument is JSON text, an object whose paths array lists the files to put in
        // the zip.
        assertTrue(AndroidZipPlugin.zipFiles("{\"paths\":[\"" + menu.getPath() + "\"]}", zip.getPath()));
        File dst = new File(folder.getRoot(), "dst");
        assertTrue(AndroidZipPlugin.unzipFile(zip.getPath(), dst.getPath()));
        // The entry keeps the file's full path, so it comes back under dst plus that whole path;
        // for example /tmp/x/menu.txt unzips to dst/tmp/x/menu.txt.
        assertEquals("espresso", Files.readString(new File(dst, menu.getPath()).toPath()));
    }

    @Test
    public void unzipSkipsEntriesOutsideDestinationAndBadInputFails() throws Exception {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry climbs out of dst with ../ into a sibling dst2, the other stays inside;
            // each holds a single byte.
            for (String name : new String[] {"../dst2/evil.txt", "ok/in.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        File dst = new File(folder.getRoot(), "dst");
        // The unzip still reports success: the entry pointing outside is skipped rather than
        // failing the whole call.
        assertTrue(AndroidZipPlugin.unzipFile(zip.getPath(), dst.getPath()));
        assertTrue(new File(dst, "ok/in.txt").isFile());
        assertFalse(new File(folder.getRoot(), "dst2/evil.txt").exists());

        String missing = new File(folder.getRoot(), "missing").getPath();
        // Text that is not JSON, a source file that does not exist and a zip that does not exist
        // each give false instead of throwing.
        assertFalse(AndroidZipPlugin.zipFiles("not json", zip.getPath()));
        assertFalse(AndroidZipPlugin.zipFiles("{\"paths\":[\"" + missing + "\"]}", zip.getPath()));
        assertFalse(AndroidZipPlugin.unzipFile(missing, dst.getPath()));
    }

    @Test
    public void versionIsTheManifests() {
        // Expected to match the versionCode and versionName of the manifest.
        assertEquals(1, VersionInfo.versionCode());
        assertEquals("1.0", VersionInfo.versionName());
    }
}
