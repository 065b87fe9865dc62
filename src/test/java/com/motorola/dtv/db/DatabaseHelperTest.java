package com.motorola.dtv.db;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** The plain Application keeps the app's own start from opening the database first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /**
     * A second thread opens the new database while the first is still creating it: it must wait
     * for the first, then find the tables made, not create them again.
     */
    @Test
    public void aSecondOpenDuringTheFirstCreationFindsTheDatabaseCreated() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<Throwable> secondFailure = new AtomicReference<>();
        final Thread second = new Thread(() -> {
            try {
                new DatabaseHelper(context).getWritableDatabase();
            } catch (Throwable t) {
                secondFailure.set(t);
            }
        });
        final boolean[] secondWaited = new boolean[1];
        new DatabaseHelper(context) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                second.start();
                long end = System.currentTimeMillis() + 60000;
                // Until the second thread waits for this open or has ended its own.
                while (second.isAlive() && !waitsOnOpen(second) && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                secondWaited[0] = waitsOnOpen(second);
                super.onCreate(db);
            }
        }.getWritableDatabase();
        second.join(60000);
        assertNull(String.valueOf(secondFailure.get()), secondFailure.get());
        assertTrue(secondWaited[0]);
    }

    private static boolean waitsOnOpen(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        return thread.getState() == Thread.State.BLOCKED && stack.length > 0
                && stack[0].getClassName().equals(DatabaseHelper.class.getName());
    }
}
