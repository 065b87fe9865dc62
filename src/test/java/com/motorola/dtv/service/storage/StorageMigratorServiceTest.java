/*
 * Checks that starting storage with the scoped file-system controller moves a recording from a
 * DigitalTV folder at the external storage root into Movies/DigitalTV. The test puts that
 * controller into StorageController's static instance field by reflection and prepares emulated
 * external storage with permissions and one legacy file. It then calls initializeStorage and polls
 * ModHost for the started migration service before running a ServicePump. It checks that the file
 * moved, that the old folder is gone, and that AppData no longer reports the migration as
 * executing.
 */
package com.motorola.dtv.service.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.host.ServicePump;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StorageMigratorServiceTest {

    @After
    public void tearDown() throws Exception {
        // The field is static, so without clearing it the controller installed by a test would
        // still be in place for later tests in the same JVM.
        setStorageController(null);
    }

    /**
     * Migration is the job of the file-system controller that releases before Q use; the host runs
     * a later release, so the test puts that controller in place.
     */
    @Test
    public void legacyRecordingsMoveToTheNewFolderAtStorageStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reached through reflection; setAccessible lets newInstance call the declared no-argument
        // constructor even when it is not public.
        Constructor<?> fsImpl = Class.forName("com.motorola.dtv.storage.StorageControllerFsScopedImpl")
                .getDeclaredConstructor();
        fsImpl.setAccessible(true);
        StorageController controller = (StorageController) fsImpl.newInstance();
        setStorageController(controller);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("emulated");
        File media = app.getExternalMediaDirs()[0];
        ShadowEnvironment.setExternalStorageEmulated(media, true);
        // The root is the part of the media path before "Android": for a media dir such as
        // <x>/Android/media/<pkg>, root is <x>/.
        File root = new File(media.getAbsolutePath().split("Android")[0]);
        File legacy = new File(root, "DigitalTV");
        // mkdirs returns false if the folder already exists, so this also proves the test starts
        // without a legacy folder.
        assertTrue(legacy.mkdirs());
        assertTrue(new File(legacy, "news.ts").createNewFile());

        controller.initializeStorage(app);
        Intent started = null;
        // Up to 1200 polls of 50 ms, about 60 seconds, so a service start that arrives after
        // initializeStorage returns is still seen; the loop stops after the pass that finds it.
        for (int i = 0; i < 1200 && started == null; i++) {
            Thread.sleep(50);
            // the app's start binds other services too: look for the migration among them
            for (Intent intent : ModHost.startedServices(app)) {
                if (intent.getComponent() != null && StorageMigratorService.class.getName()
                        .equals(intent.getComponent().getClassName())) {
                    started = intent;
                }
            }
        }
        assertNotNull(started);
        ServicePump pump = new ServicePump();
        pump.run();

        assertTrue(new File(new File(root, "Movies"), "DigitalTV/news.ts").exists());
        assertFalse(legacy.exists());
        assertEquals(StorageMigratorService.class.getName(), started.getComponent().getClassName());
        assertFalse(AppData.getInstance().getMigrationServiceExecuting());
    }

    private static void setStorageController(StorageController controller) throws Exception {
        // The field is static, so set is called with a null receiver.
        Field instance = StorageController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, controller);
    }
}
