/*
 * Keeps a process-wide store of typed configuration values. Callers register defaults, which are
 * overlaid with the JSON last saved in SharedPreferences and refreshed when new JSON is fetched.
 * onStart goes through updateIfNecessary, which skips the fetch in passive mode or when neither
 * the app version changed nor the interval elapsed; otherwise forceUpdate sets the running flag,
 * notifies listeners and asks a source to retrieve. On success, setData lets every callback veto
 * the config, persists it with version and time, then re-reads each key in it through
 * readDataFromJson, converting by the type of the value already cached. Listener notifications are
 * posted to the main thread.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.beltatia.platform.DeviceInfo;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.remoteconfig.*;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main remote config class.
 *
 * Remote config holds dynamic data that can be changed remotely to be read from the device.
 * To use remote config, just use the {@link #defineDefaultValue} method:
 *
 * remoteConfig.defineDefaultValue("attribute", "default_value");
 *
 * Then you can retrieve the values with
 *
 * String value = remoteConfig.getData("attribute");
 *
 * Updates are triggered either by calling forceUpdate() or by calling onStart().
 */
public class RemoteConfig {

    private static final String SHARED_PREFS_NAME = "com.eldatec.libs.remoteconfig";
    /**
     * Keys in one private prefs file: the app version name at the last accepted update, its
     * wall-clock time in millis, and the raw JSON of that config.
     */
    private static final String SHARED_PREFS_ATTR_LAST_APP_VERSION = "lav";
    private static final String SHARED_PREFS_ATTR_LAST_UPDATE_TIME = "lut";
    private static final String SHARED_PREFS_ATTR_FILE = "rcd";

    /**
     * Assigned by every constructor call, so the most recently built object is the one getInstance
     * returns.
     */
    private static RemoteConfig instance;

    private final Context context;
    private final Handler mainHandler;
    private final List<UpdateCallback> callbacks = new ArrayList<>();
    private final List<UpdateListener> listeners = new ArrayList<>();
    private final String currentAppVersion;
    private final SharedPreferences sharedPrefs;
    private final long updateIntervalMillis;
    /**
     * When true, onStart never fetches; forceUpdate and setData still work.
     */
    private boolean passiveModeEnabled;
    private boolean debug;
    private ABTestManager abTestManager;
    /**
     * Set by forceUpdate to reject overlapping fetches; cleared when setData ends or the source
     * reports an error.
     */
    private boolean updateRunning;
    /**
     * Injected through setSource; when null, forceUpdate builds a new online source for each
     * update.
     */
    private RemoteConfigSource source;

    /**
     * Holds the current value of each attribute; setDataInternal also stores keys from the JSON
     * that have no default, with whatever readDataFromJson returns for them.
     */
    private final Map<String, Object> dataCache = new HashMap<>();
    /**
     * Class of each registered default; getData treats an attribute as defined only if it is here,
     * and custom types are parsed into this class.
     */
    private final Map<String, Class<?>> dataTypeCache = new HashMap<>();

    // constructor is package private, use RemoteConfig#init to initialize
    RemoteConfig(Context context, long updateIntervalMillis, boolean passiveModeEnabled) {
        if(context == null) throw new IllegalArgumentException("Context cannot be null");
        // The interval is compared against elapsed millis in checkUpdatePossible.
        if(updateIntervalMillis <= 0) throw new IllegalArgumentException("Interval must be greater than 0");

        // The application context is kept because this object lives in a static field and must not
        // hold an Activity.
        this.context = context.getApplicationContext();
        // Listener callbacks are posted here so they run on the main thread whatever thread the
        // source calls back on.
        mainHandler = new Handler(Looper.getMainLooper());
        this.updateIntervalMillis = updateIntervalMillis;
        sharedPrefs = this.context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Compared with the stored version in checkUpdatePossible; a different value makes an
        // update due regardless of the interval.
        currentAppVersion = DeviceInfo.getAppVersionName(context);
        this.passiveModeEnabled = passiveModeEnabled;

        instance = this;
    }

    /**
     * @deprecated
     * @see RemoteConfig#RemoteConfig(Context, long, boolean)
     */
    @Deprecated
    public RemoteConfig(Context context, long updateInterval, AnalyticsManager analyticsManager) {
        // Passive mode is enabled exactly when no analytics manager is passed; the manager itself
        // is not stored.
        this(context, updateInterval, analyticsManager == null);
    }

    void setABTestManager(ABTestManager abTestManager) {
        this.abTestManager = abTestManager;
    }

    /**
     * True only when both maps hold the attribute, so a key that arrived from JSON without a
     * registered default reports false.
     */
    public boolean hasDefaultValue(String attribute) {
        return dataTypeCache.containsKey(attribute) && dataCache.containsKey(attribute);
    }

    /**
     * The value must be non-null because getClass is called on it. The default is cached first so
     * readDataFromJson can pick its conversion from it; if saved JSON exists, the saved value
     * replaces it. For example, defining "limit" as 5 with saved {"limit":10} leaves 10 cached.
     * Calling again resets to the new default before overlaying.
     */
    public <T> void defineDefaultValue(String attribute, T value) {
        dataTypeCache.put(attribute, value.getClass());
        dataCache.put(attribute, value);

        // attempt to read the data from the last saved remote config, if there is one
        if(getLastUpdateData() != null) dataCache.put(attribute, this.<T>readDataFromJson(attribute));
    }

    /**
     * Forces a config update.
     */
    public synchronized void forceUpdate() {
        // A second call while a fetch is in flight only logs and returns; listeners hear nothing
        // about it.
        if (updateRunning) {
            Logger.warn(this, "Cannot update: already running");
            return;
        }

        // The flag is set before notifying so any reentrant call made from this point is rejected.
        updateRunning = true;
        notifyUpdateStarted();

        // A fresh online source picks up the callbacks' parameters and the debug flag as they are
        // at this moment.
        RemoteConfigSource source = this.source;
        if (source == null) {
            source = new RemoteConfigOnlineSource(context, retrieveAdditionalUrlParams(), debug);
        }
        // onSuccess hands the JSON to setData, which sends the finished or failed notification and
        // clears the flag.
        source.retrieve(new RemoteConfigSource.Listener() {
            @Override
            public void onSuccess(String json) {
                setData(json);
            }

            @Override
            public void onError(Exception e) {
                // Cleared so a later forceUpdate or onStart can try again.
                updateRunning = false;
                notifyUpdateFailed();
            }
        });
    }

    /**
     * Throws DefaultValueNotDefinedException for attributes without a default; the cast to T is
     * unchecked, so asking for the wrong type fails with ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getData(String attribute) {
        if (!dataTypeCache.containsKey(attribute)) {
            throw new DefaultValueNotDefinedException(attribute);
        }

        return (T) dataCache.get(attribute);
    }

    public void onStop() {
        // do nothing
    }

    public void onStart() {
        updateIfNecessary();
    }

    /**
     * True when the stored version differs from the running one, or when elapsed time exceeds the
     * interval. With a one-hour interval of 3,600,000 ms and a last update two hours ago,
     * 7,200,000 > 3,600,000 gives true. With no stored time the default 0 makes elapsed equal to
     * the current epoch millis.
     */
    private boolean checkUpdatePossible() {
        long lastUpdateTime = getLastUpdateTime();
        return !getLastUpdateAppVersion().equals(currentAppVersion)
                || System.currentTimeMillis() - lastUpdateTime > updateIntervalMillis;
    }

    private String getLastUpdateAppVersion() {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "");
    }

    /**
     * Null when no config has been persisted yet; callers treat null as "no saved data".
     */
    private String getLastUpdateData() {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null);
    }

    public long getLastUpdateTime() {
        return sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0);
    }

    /**
     * Re-parses the persisted JSON on every call and converts the attribute according to the
     * runtime type of the value currently cached. It falls back to that cached value when nothing
     * is saved, when the key is absent, or on any exception. A key with no cached value matches no
     * branch and yields null.
     */
    private <T> T readDataFromJson(String attribute) {
        try {
            String lastUpdateData = getLastUpdateData();
            if (lastUpdateData == null) return (T) dataCache.get(attribute);
            JSONObject json = new JSONObject(lastUpdateData);
            T defaultValue = (T) dataCache.get(attribute);

            if (!json.has(attribute)) return defaultValue;

            // Gson parses the attribute's object into the class recorded by defineDefaultValue;
            // mergeData folds it into the existing default, which is returned, so the same
            // instance stays cached and is changed in place.
            if (defaultValue instanceof RemoteConfigCustomDataType) {
                Class<?> cls = dataTypeCache.get(attribute);
                Object value = new Gson().fromJson(json.getJSONObject(attribute).toString(), cls);

                if (defaultValue != null) {
                    RemoteConfigCustomDataType customDataType = (RemoteConfigCustomDataType) defaultValue;
                    customDataType.mergeData(value);
                    return defaultValue;
                } else {
                    defaultValue = (T) value;
                }
            } else if (defaultValue instanceof String) {
                return (T) json.getString(attribute);
            } else if (defaultValue instanceof Integer) {
                return (T) ((Integer) json.getInt(attribute));
            } else if (defaultValue instanceof Long) {
                return (T) ((Long) json.getLong(attribute));
            } else if (defaultValue instanceof Float) {
                // The double is narrowed to float, so 0.1 becomes the nearest float value.
                return (T) ((Float) (float) json.getDouble(attribute));
            } else if (defaultValue instanceof Double) {
                return (T) ((Double) json.getDouble(attribute));
            } else if (defaultValue instanceof Boolean) {
                return (T) ((Boolean) json.getBoolean(attribute));
            } else if (defaultValue instanceof int[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new int[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((int[]) defaultValue)[i] = array.getInt(i);
                }
            } else if (defaultValue instanceof Integer[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new Integer[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((Integer[]) defaultValue)[i] = array.getInt(i);
                }
            } else if (defaultValue instanceof String[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((String[]) defaultValue)[i] = array.getString(i);
                }
            } else if (defaultValue instanceof float[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new float[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((float[]) defaultValue)[i] = (float) array.getDouble(i);
                }
            } else if (defaultValue instanceof Float[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new Float[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((Float[]) defaultValue)[i] = (float) array.getDouble(i);
                }
            } else if (defaultValue instanceof double[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new double[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((double[]) defaultValue)[i] = array.getDouble(i);
                }
            } else if (defaultValue instanceof Double[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new Double[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((Double[]) defaultValue)[i] = array.getDouble(i);
                }
            } else if (defaultValue instanceof long[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new long[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((long[]) defaultValue)[i] = array.getLong(i);
                }
            } else if (defaultValue instanceof Long[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new Long[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((Long[]) defaultValue)[i] = array.getLong(i);
                }
            } else if (defaultValue instanceof boolean[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new boolean[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((boolean[]) defaultValue)[i] = array.getBoolean(i);
                }
            } else if (defaultValue instanceof Boolean[]) {
                JSONArray array = json.getJSONArray(attribute);
                defaultValue = (T) new Boolean[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    ((Boolean[]) defaultValue)[i] = array.getBoolean(i);
                }
            }

            return defaultValue;
        } catch (Exception e) {
            // A malformed or mistyped entry is logged and the previous value is kept, so one bad
            // key does not affect the others.
            Logger.warn(this, e);
            return (T) dataCache.get(attribute);
        }
    }

    /**
     * Public, so JSON can be applied directly; it notifies finished or failed and clears
     * updateRunning in every case, even when no fetch was running.
     */
    public void setData(String json) {
        try {
            setDataInternal(json);
            notifyUpdateFinished();
        } catch (Exception e) {
            Logger.warn(this, e);
            notifyUpdateFailed();
        } finally {
            updateRunning = false;
        }
    }

    /**
     * Order matters: callbacks may veto before anything is written, and a veto throws so setData
     * reports failure. The JSON is persisted before keys are read, because readDataFromJson reads
     * from SharedPreferences, and apply updates the in-memory prefs immediately.
     */
    private void setDataInternal(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        for (UpdateCallback callback : callbacks) {
            if (!callback.shouldAcceptConfig(jsonObject)) {
                throw new RuntimeException("Remote config blocked by update callback: " + callback.getClass().getName());
            }
        }

        JSONArray attributes = jsonObject.names();
        // org.json returns null names for an empty object, so "{}" changes nothing and is not
        // saved, yet setData still reports the update as finished.
        if (attributes == null) return;

        sharedPrefs.edit()
                .putString(SHARED_PREFS_ATTR_FILE, json)
                .putString(SHARED_PREFS_ATTR_LAST_APP_VERSION, DeviceInfo.getAppVersionName(context))
                .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
                .apply();

        // Only keys present in this JSON are updated; attributes it omits keep their current value
        // and do not revert to their defaults.
        for (int i = 0; i < attributes.length(); i++) {
            String key = attributes.getString(i);
            dataCache.put(key, readDataFromJson(key));
        }
    }

    private void updateIfNecessary() {
        // Listeners get onUpdateUnnecessary both in passive mode and when the data is still fresh.
        if (passiveModeEnabled || !checkUpdatePossible()) {
            notifyUpdateUnnecessary();
            return;
        }

        forceUpdate();
    }

    /**
     * Registers an update listener.
     * Can be used to know when the update is finished, failed or not necessary.
     *
     * @param listener the listener to register
     */
    public void registerListener(UpdateListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (listener == null || listeners.contains(listener)) return;

        listeners.add(listener);
    }

    public void unregisterListener(UpdateListener listener) {
        if (listener == null) return;

        listeners.remove(listener);
    }

    /**
     * Registers an update callback.
     * Update callbacks can reject a retrieved config and can pass additional parameters
     * to be used in the request.
     *
     * @param callback the callback to register
     */
    public void registerCallback(UpdateCallback callback) {
        // Null and duplicate callbacks are ignored.
        if (callback == null || callbacks.contains(callback)) return;

        callbacks.add(callback);
    }

    public void unregisterCallback(UpdateCallback callback) {
        callbacks.remove(callback);
    }

    void setSource(RemoteConfigSource source) {
        this.source = source;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Each notifier iterates over a copy so listeners can register or unregister from inside a
     * callback without a ConcurrentModificationException.
     */
    private void notifyUpdateStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : new LinkedList<>(listeners)) {
                    listener.onUpdateStarted();
                }
            }
        });
    }

    private void notifyUpdateFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : new LinkedList<>(listeners)) {
                    listener.onUpdateFinished();
                }
            }
        });
    }

    private void notifyUpdateFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : new LinkedList<>(listeners)) {
                    listener.onUpdateFailed();
                }
            }
        });
    }

    private void notifyUpdateUnnecessary() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener listener : new LinkedList<>(listeners)) {
                    listener.onUpdateUnnecessary();
                }
            }
        });
    }

    /**
     * Returns null when no callback is registered; otherwise the maps are merged in registration
     * order, so a later callback overwrites an earlier one's value for the same key.
     */
    Map<String, String> retrieveAdditionalUrlParams() {
        Map<String, String> params = null;
        if (!callbacks.isEmpty()) {
            params = new HashMap<>();
            for (UpdateCallback callback : callbacks) {
                Map<String, String> callbackParams = callback.retrieveAdditionalParams();
                if (callbackParams != null) params.putAll(callbackParams);
            }
        }
        return params;
    }
    public String getQueryBasicParameters(){
        return RemoteConfigUrl.getQueryBasicParameters(context);
    }
    /**
     * Gets a {@link RemoteConfigBuilder} to start using the {@link RemoteConfig}
     */
    public static RemoteConfigBuilder init(Context context) {
        // Repeated initialization is only logged; a new builder is still returned.
        if(instance != null) {
            Logger.log(null, "RemoteConfig.init is being called more than once.");
        }

        return new RemoteConfigBuilder(context);
    }

    /**
     * Gets the instance of the RemoteConfig.
     *
     * @return the remote config instance
     * @throws IllegalStateException if the module was not initialized
     */
    public static RemoteConfig getInstance() {
        // Only a constructed RemoteConfig sets the instance, so this throws until one exists.
        if(instance == null) {
            throw new IllegalStateException("You must init the remote config manager module before calling this method. Start by calling RemoteConfig.init(context).");
        }

        return instance;
    }

    /**
     * Returns the registered ABTestManager.
     *
     * @return the ABTestManager instance, or null if none was registered
     */
    public ABTestManager getABTestManager() {
        // Set only through the package-private setter; null if it was never called.
        return abTestManager;
    }
}
