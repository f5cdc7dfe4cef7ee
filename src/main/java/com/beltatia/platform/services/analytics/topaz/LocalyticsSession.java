/*
 * Each public method posts a runnable to one handler, so the calls run in the order they were
 * made, and sessionId, pendingClose and customerData are only touched on that thread. open writes
 * the session count, first install id and activation date that LegacyTopazInfoRetriever later
 * reads back. close schedules a delayed runnable that writes the close row and then starts an
 * upload itself. Rows sit in LocalyticsProvider's upload_blobs table until a post gets a 2xx
 * answer, and only then is the session-close listener called.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.json.GsonProvider;
import com.beltatia.platform.services.analytics.zip.GZip;
import com.beltatia.platform.services.analytics.zip.Zip;
import com.google.gson.JsonObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One analytics session of an app key. Every call is handed to its own background thread, where
 * the session open and close, the events and the screens are stored as rows in the app key's
 * database. An upload posts all stored rows, as lines of JSON under a header line, gzipped, to the
 * upload URL; the rows are deleted once the server accepted them, and each session close in them is
 * then reported to the session-close listener.
 */
final class LocalyticsSession {
  private static final String TAG = "TopazSession";
  /**
   * System property that replaces the upload URL; "%s" in it is replaced by the app key.
   */
  static final String UPLOAD_URL_PROPERTY = "topaz.upload.url";
  /**
   * Used when the system property is unset; the "%s" in it is filled with the app key.
   */
  private static final String DEFAULT_UPLOAD_URL = "https://analytics-upload.example/api/v2/applications/%s/uploads";
  /**
   * Without the single-activity flag, a close waits this long so that moving to another activity of
   * the app, which opens again at once, keeps the same session.
   */
  static final long MULTI_ACTIVITY_CLOSE_DELAY_MILLIS = 15 * 1000;

  /**
   * The application context is kept, so the session holds on to no activity.
   */
  private final Context context;
  private final String appKey;
  private final SupportedPlatforms platform;
  private final boolean isDebug;
  private final boolean isReinstall;
  private final OnSessionCloseListener sessionCloseListener;
  private final TopazIdentification topazIdentification;
  private final LocalyticsProvider provider;
  private final Handler handler;
  private final Zip zip = new GZip();
  /**
   * Insertion order is kept in the header JSON; setting an identifier that is already present
   * replaces its value.
   */
  private final Map<String, String> customerData = new LinkedHashMap<>();
  /**
   * Set on the caller's thread and read when a close runs on the session thread.
   */
  private boolean isSingleActivityApp = false;

  /**
   * Null while no session is open; set by open and cleared only when the delayed close actually
   * runs.
   */
  private String sessionId;
  private long sessionStartMillis;
  /**
   * Non-null exactly while a close is waiting to run.
   */
  private Runnable pendingClose;

  LocalyticsSession(
      Context context,
      String appKey,
      SupportedPlatforms platform,
      boolean isDebug,
      boolean isReinstall,
      OnSessionCloseListener sessionCloseListener,
      TopazIdentification topazIdentification) {
    this.context = context.getApplicationContext();
    this.appKey = appKey;
    this.platform = platform;
    this.isDebug = isDebug;
    this.isReinstall = isReinstall;
    this.sessionCloseListener = sessionCloseListener;
    this.topazIdentification = topazIdentification;
    this.provider = LocalyticsProvider.getInstance(this.context, appKey);
    this.handler = new Handler(TopazClient.getHandlerThread("TopazSession").getLooper());
  }

  void setIsSingleActivityApp(boolean isSingleActivityApp) {
    this.isSingleActivityApp = isSingleActivityApp;
  }

  void open(final List<String> customDimensions) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // An open while a delayed close waits keeps the session that is still open.
        if (pendingClose != null) {
          // The waiting close never runs, so no session_close row is written and the session keeps
          // its id and start time.
          handler.removeCallbacks(pendingClose);
          pendingClose = null;
        }
        // A second open during a session does nothing more: no new open row and no change to the
        // count.
        if (sessionId != null) {
          return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionStartMillis = System.currentTimeMillis();
        SharedPreferences prefs = LegacyTopazInfoRetriever.prefs(context);
        // The count is read back by LegacyTopazInfoRetriever.getSessionCount; the first open ever
        // writes 1.
        SharedPreferences.Editor editor = prefs.edit()
            .putLong(LegacyTopazInfoRetriever.KEY_SESSION_COUNT, prefs.getLong(LegacyTopazInfoRetriever.KEY_SESSION_COUNT, 0) + 1);
        // Written only once, when the key is still absent; later opens keep the stored first
        // install id and activation date.
        if (!prefs.contains(LegacyTopazInfoRetriever.KEY_FIRST_INSTALL_ID)) {
          String firstInstallId = topazIdentification.getFirstInstallId();
          String activationDate = topazIdentification.getActivationDate();
          // A blank id becomes a random UUID, and a blank activation date becomes the day of the
          // session start in UTC; for example, a start at 0 ms gives "1970-01-01".
          editor.putString(LegacyTopazInfoRetriever.KEY_FIRST_INSTALL_ID,
                  isBlank(firstInstallId) ? UUID.randomUUID().toString() : firstInstallId)
              .putString(LegacyTopazInfoRetriever.KEY_ACTIVATION_DATE,
                  isBlank(activationDate) ? format("yyyy-MM-dd", sessionStartMillis) : activationDate);
        }
        editor.apply();

        // The row is built after sessionId is set, so it carries the new id.
        JsonObject row = newRow("session_open");
        addDimensions(row, customDimensions);
        store(row);
      }
    });
  }

  void close(final List<String> customDimensions) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // A close with no open session, or while another close is already waiting, is dropped, so
        // two closes in a row write only one close row.
        if (sessionId == null || pendingClose != null) {
          return;
        }
        // Taken when close is called, so the 15 s wait is not counted in the session length.
        final long closedAt = System.currentTimeMillis();
        pendingClose = new Runnable() {
          @Override
          public void run() {
            pendingClose = null;
            JsonObject row = newRow("session_close");
            // Seconds as a double; for example, a start at 1,000,000 ms and a close at 1,095,500
            // ms give 95.5.
            row.addProperty("session_length", (closedAt - sessionStartMillis) / 1000.0);
            addDimensions(row, customDimensions);
            store(row);
            // Cleared only after newRow has run, so the close row still carries the id; events
            // tagged after this carry a null session id.
            sessionId = null;
            LegacyTopazInfoRetriever.prefs(context).edit()
                .putString(LegacyTopazInfoRetriever.KEY_LAST_ACCESS_DATE, format("yyyy-MM-dd'T'HH:mm:ss'Z'", closedAt))
                .apply();
            // Uploads at once, so the close row and its session length go out with this post.
            upload();
          }
        };
        // Even a 0 delay only queues the close, so it runs after every task already posted.
        handler.postDelayed(pendingClose, isSingleActivityApp ? 0 : MULTI_ACTIVITY_CLOSE_DELAY_MILLIS);
      }
    });
  }

  void tagEvent(final String event, final Map<String, String> attrs, final List<String> customDimensions, final long customerValueIncrease) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        JsonObject row = newRow("event");
        row.addProperty("name", event);
        // The map is copied when the task runs, not when tagEvent is called, so changes the caller
        // makes in between are included. A null map leaves the attributes key out.
        if (attrs != null) {
          row.add("attributes", GsonProvider.getGsonInstance().toJsonTree(new HashMap<>(attrs)));
        }
        addDimensions(row, customDimensions);
        // Always written, 0 included.
        row.addProperty("customer_value_increase", customerValueIncrease);
        store(row);
      }
    });
  }

  void tagScreen(final String screen) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        JsonObject row = newRow("screen");
        row.addProperty("name", screen);
        store(row);
      }
    });
  }

  /**
   * Customer data goes into the header line of every later upload.
   */
  void setCustomerData(final String identifier, final String value) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Setting the same identifier again replaces its value; the value goes out with the header
        // of every upload that follows.
        customerData.put(identifier, value);
      }
    });
  }

  void triggerUploadMessage() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        upload();
      }
    });
  }

  private JsonObject newRow(String type) {
    JsonObject row = new JsonObject();
    row.addProperty("type", type);
    // Outside a session the id is null, which Gson writes as JSON null.
    row.addProperty("session_id", sessionId);
    row.addProperty("time", System.currentTimeMillis());
    return row;
  }

  private static void addDimensions(JsonObject row, List<String> customDimensions) {
    // A null list leaves the key out; an empty list gives [].
    if (customDimensions != null) {
      row.add("custom_dimensions", GsonProvider.getGsonInstance().toJsonTree(new ArrayList<>(customDimensions)));
    }
  }

  private void store(JsonObject row) {
    ContentValues values = new ContentValues();
    values.put(LocalyticsProvider.COLUMN_PAYLOAD, row.toString());
    // A failing insert throws on the session thread, and the row is lost.
    provider.insert(LocalyticsProvider.TABLE_UPLOAD_BLOBS, values);
    if (Constants.IS_LOGGABLE) {
      Log.v(TAG, "Stored " + row);
    }
  }

  /**
   * The install uuid of this app key, made and kept in api_keys the first time it is needed.
   */
  private String getInstallUuid() {
    // Looked up by app key; the UNIQUE column allows at most one row.
    Cursor cursor = provider.query(LocalyticsProvider.TABLE_API_KEYS, new String[] {LocalyticsProvider.COLUMN_UUID},
        LocalyticsProvider.COLUMN_API_KEY + " = ?", new String[] {appKey}, null);
    try {
      if (cursor.moveToFirst()) {
        return cursor.getString(0);
      }
    } finally {
      cursor.close();
    }
    // Only reached on the first call for this app key; every later call reads back this uuid.
    String uuid = UUID.randomUUID().toString();
    ContentValues values = new ContentValues();
    values.put(LocalyticsProvider.COLUMN_API_KEY, appKey);
    values.put(LocalyticsProvider.COLUMN_UUID, uuid);
    values.put(LocalyticsProvider.COLUMN_CREATED_TIME, System.currentTimeMillis());
    provider.insert(LocalyticsProvider.TABLE_API_KEYS, values);
    return uuid;
  }

  private String createHeaderLine() {
    JsonObject header = new JsonObject();
    header.addProperty("type", "header");
    header.addProperty("app_key", appKey);
    header.addProperty("platform", platform.name());
    header.addProperty("debug", isDebug);
    header.addProperty("reinstall", isReinstall);
    header.addProperty("topaz_install_id", getInstallUuid());
    header.addProperty("install_id", topazIdentification.getCurrentInstallId());
    header.addProperty("first_install_id", LegacyTopazInfoRetriever.getLegacyFirstInstallId(context));
    header.addProperty("activation_date", LegacyTopazInfoRetriever.getActivationDate(context));
    // Null until the background fetch has finished, and then written as JSON null.
    header.addProperty("advertising_id", LegacyTopazInfoRetriever.getLegacyAdvertisingId());
    header.addProperty("api_level", DataPointHelper.getApiLevel());
    header.addProperty("device_model", Build.MODEL);
    header.addProperty("language", TopazIdentification.getLocaleLanguage());
    header.addProperty("timezone_offset", TopazIdentification.getTimezoneOffsetFromUTC());
    header.addProperty("available_memory", TopazIdentification.getAvailableMemory());
    header.addProperty("total_time_played_ms", TopazTotalTimePlayedTracker.getTotalTimePlayed(context));
    // Serialized from the map's contents at the time of each upload.
    header.add("customer_data", GsonProvider.getGsonInstance().toJsonTree(customerData));
    return header.toString();
  }

  /**
   * Posts every stored row; runs on the session thread. Rows stay stored when the post fails, and
   * go with the next upload.
   */
  private void upload() {
    // The body is the header line followed by one stored row per line.
    StringBuilder body = new StringBuilder(createHeaderLine());
    List<Double> sessionLengths = new ArrayList<>();
    // Stays -1 when the table is empty; otherwise it holds the highest id read.
    long lastId = -1;
    Cursor cursor = provider.query(LocalyticsProvider.TABLE_UPLOAD_BLOBS,
        new String[] {LocalyticsProvider.COLUMN_ID, LocalyticsProvider.COLUMN_PAYLOAD}, null, null,
        LocalyticsProvider.COLUMN_ID + " ASC");
    try {
      while (cursor.moveToNext()) {
        lastId = cursor.getLong(0);
        String payload = cursor.getString(1);
        body.append('\n').append(payload);
        JsonObject row = GsonProvider.getGsonInstance().fromJson(payload, JsonObject.class);
        // Each close row's length is kept, so the listener can be told after a successful post.
        if ("session_close".equals(row.get("type").getAsString())) {
          sessionLengths.add(row.get("session_length").getAsDouble());
        }
      }
    } finally {
      cursor.close();
    }
    // With no stored rows nothing is posted, not even the header.
    if (lastId < 0) {
      return;
    }

    byte[] zipped = zip.zip(body.toString().getBytes(StandardCharsets.UTF_8));
    // When compression fails, no post is made and every row stays stored for the next upload.
    if (zipped == null) {
      return;
    }
    // The property is read on every upload, so changing it takes effect at the next one.
    String url = String.format(System.getProperty(UPLOAD_URL_PROPERTY, DEFAULT_UPLOAD_URL), appKey);
    HttpPost post = TopazClient.getHttpPost(url);
    post.setHeader("Content-Type", "application/x-gzip");
    post.setHeader("Content-Encoding", "gzip");
    SessionHeaderCreator headerCreator = TopazClient.getSessionHeaderCreator();
    if (headerCreator != null) {
      // setHeader replaces a header of the same name, so these headers override the two content
      // headers set above.
      for (Map.Entry<String, String> entry : headerCreator.createHeader().entrySet()) {
        post.setHeader(entry.getKey(), entry.getValue());
      }
    }
    post.setEntity(new ByteArrayEntity(zipped));

    DefaultHttpClient client = TopazClient.getHttpClient();
    int status;
    try {
      HttpResponse response = client.execute(post);
      status = response.getStatusLine().getStatusCode();
      // The response body is read and discarded so the connection is released.
      EntityUtils.consumeQuietly(response.getEntity());
    } catch (Exception e) {
      Log.w(TAG, "Upload failed", e);
      return;
    } finally {
      // Runs whether the post worked or threw, closing the client's connections after every
      // upload.
      client.getConnectionManager().shutdown();
    }
    if (Constants.IS_LOGGABLE) {
      Log.v(TAG, "Upload to " + url + " answered " + status);
    }
    // For example, 204 goes on to delete the rows, while 304 or 500 keep them for the next upload.
    if (status < 200 || status >= 300) {
      return;
    }

    // Deletes only up to the last id read, so rows with higher ids, stored after the query,
    // remain.
    provider.delete(LocalyticsProvider.TABLE_UPLOAD_BLOBS, LocalyticsProvider.COLUMN_ID + " <= ?", new String[] {String.valueOf(lastId)});
    // Called only after the delete, once per close row, in stored order.
    for (double sessionLength : sessionLengths) {
      sessionCloseListener.OnUploadCloseEventWithSessionLength(sessionLength);
    }
  }

  private static boolean isBlank(String value) {
    // A string of only whitespace counts as blank.
    return value == null || value.trim().isEmpty();
  }

  private static String format(String pattern, long millis) {
    // A new formatter on each call, since SimpleDateFormat must not be shared across threads.
    // Locale.US keeps the digits ASCII. For example, 0 ms with "yyyy-MM-dd'T'HH:mm:ss'Z'" gives
    // "1970-01-01T00:00:00Z".
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }
}
