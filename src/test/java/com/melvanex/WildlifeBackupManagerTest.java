/*
 * Tests WildlifeBackupManager, a singleton key-value store read through callbacks. It signals the
 * backup service with dataChanged and mirrors its values into Block Store under the package name
 * plus a dot. The first test walks through set, setAll, delete and clear, counting dataChanged
 * calls on the shadow BackupManager and polling Block Store, which is written on the manager's
 * update thread. The second test holds Block Store and the update thread so that a set made during
 * the first-construction import wins over the imported value. The instance field is reset by
 * reflection around each test.
 */
package com.melvanex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WildlifeBackupManagerTest {

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    public void forgetInstance() throws Exception {
        // The singleton outlives a test's Activity; each test starts as a fresh process would.
        Field instance = WildlifeBackupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void keepsValuesInPreferencesBackupServiceAndBlockStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BlockstoreClient blockstore = Blockstore.getClient(activity);
        // Block Store keys are the package name, a dot and the manager's key, so "coins" is stored
        // under prefix + "coins".
        String prefix = activity.getPackageName() + ".";
        blockstore.storeBytes(new StoreBytesData.Builder().setKey(prefix + "coins").setBytes("7".getBytes(UTF_8)).build());

        WildlifeBackupManager manager = WildlifeBackupManager.getInstance();
        assertEquals("7", get(manager, "coins")); // imported from Block Store on first construction

        manager.set("level", "3");
        manager.set("level", "3"); // unchanged: no second dataChanged
        manager.setAll(new String[]{"a", "b", "coins"}, new String[]{"1", "2", null}); // null removes coins everywhere
        // Deleting "missing", which was never set, raises no error.
        manager.delete(new String[]{"a", "missing"});
        assertArrayEquals(new String[]{"3", null, "2", null}, getAll(manager, "level", "a", "b", "coins"));
        // Three changes: the first set of level, the setAll, and the delete. The repeated set of
        // the same value adds none.
        assertEquals(3, shadowOf(new BackupManager(activity)).getDataChangedCount());
        // Only level and b remain: a was deleted and coins was removed by its null value.
        Map<String, String> expected = new TreeMap<>(Map.of(prefix + "level", "3", prefix + "b", "2"));
        assertEquals(expected, awaitBlockStore(blockstore, expected));

        manager.clear();
        assertArrayEquals(new String[]{null, null}, getAll(manager, "level", "coins"));
        // clear adds exactly one more dataChanged call, for a total of four.
        assertEquals(4, shadowOf(new BackupManager(activity)).getDataChangedCount());
        assertEquals(Map.of(), awaitBlockStore(blockstore, Map.of()));
    }

    @Test
    public void aSetMadeWhileTheImportRunsKeepsItsValue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Blockstore.getClient(activity).storeBytes(new StoreBytesData.Builder()
                .setKey(activity.getPackageName() + ".coins").setBytes("7".getBytes(UTF_8)).build());
        // STORE is the client's static backing object; the synchronized block below locks on it.
        Field store = BlockstoreClient.class.getDeclaredField("STORE");
        store.setAccessible(true);
        Field updateExecutor = WildlifeBackupManager.class.getDeclaredField("updateExecutor");
        updateExecutor.setAccessible(true);
        // Keeps the queued task on the update executor until the finally block releases it.
        CountDownLatch updatesHeld = new CountDownLatch(1);
        WildlifeBackupManager manager;
        // The import's Block Store read waits until the set has been made, and the set's own Block
        // Store write waits behind the held update thread, so the import reads the older value.
        synchronized (store.get(null)) {
            manager = WildlifeBackupManager.getInstance();
            ((ExecutorService) updateExecutor.get(manager)).execute(() -> {
                try {
                    updatesHeld.await();
                } catch (InterruptedException ignored) {
                }
            });
            manager.set("coins", "5");
        }
        try {
            // The value set during the import is kept, not the imported "7".
            assertEquals("5", get(manager, "coins"));
        } finally {
            // Runs even when the assertion fails, so the update thread is never left blocked.
            updatesHeld.countDown();
        }
    }

    private static String get(WildlifeBackupManager manager, String key) throws Exception {
        CompletableFuture<String> value = new CompletableFuture<>();
        // The value comes back through a callback; the future lets the test wait up to five
        // seconds for it.
        manager.get(key, value::complete);
        return value.get(5, TimeUnit.SECONDS);
    }

    private static String[] getAll(WildlifeBackupManager manager, String... keys) throws Exception {
        CompletableFuture<String[]> values = new CompletableFuture<>();
        manager.getAll(keys, values::complete);
        return values.get(5, TimeUnit.SECONDS);
    }

    /** Block Store is written on the manager's update thread; waits until it holds the expected values. */
    private static Map<String, String> awaitBlockStore(BlockstoreClient blockstore, Map<String, String> expected) throws Exception {
        Map<String, String> stored = new TreeMap<>();
        // At most 50 polls 100 ms apart, about five seconds. The last snapshot is returned, so a
        // failed assertEquals shows what Block Store actually held.
        for (int i = 0; i < 50 && !stored.equals(expected); i++) {
            Thread.sleep(100);
            RetrieveBytesResponse response = Tasks.await(blockstore.retrieveBytes(
                    new RetrieveBytesRequest.Builder().setRetrieveAll(true).build()), 1, TimeUnit.SECONDS);
            stored.clear();
            response.getBlockstoreDataMap().forEach((k, v) -> stored.put(k, new String(v.getBytes(), UTF_8)));
        }
        return stored;
    }
}
