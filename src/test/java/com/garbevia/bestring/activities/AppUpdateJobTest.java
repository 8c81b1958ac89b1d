package com.garbevia.bestring.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.garbevia.bestring.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * The app update: the back end offers a newer build, the toolbar's update action downloads it
 * from the file store into the app's own files and hands it to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(8181);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateActionDownloadsTheOfferedBuildAndStartsTheInstaller() throws Exception {
        // the back end offers build 540, which its file store holds
        server.reset(seed -> {
            seed.getAsJsonObject("app").addProperty("apkVersion", 540);
            seed.getAsJsonObject("app").addProperty("apkFileName", "bestring-540.apk");
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompanyLoginActivity screen = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(R.id.action_update_app);
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(app).peekNextStartedActivity() == null; Thread.sleep(10)) {
            assertTrue("no installer within 10 s", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.garbevia.bestring.fileprovider", install.getData().getAuthority());
        // the installer reads the package through the granted URI, from the app's own files
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/s3/app-packages/android/bestring-540.apk")),
                app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        assertTrue(new File(app.getFilesDir(), "bestring-540.apk").isFile());
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheScreenRunning() {
        CompanyLoginActivity screen = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();

        // the system delivers empty arrays when the storage permission request is interrupted
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();

        assertFalse(screen.isFinishing());
    }
}
