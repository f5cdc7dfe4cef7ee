/*
 * Static facade that routes analytics calls to one shared LocalyticsSession, which init builds
 * later on the main thread. Until it exists, each call is posted to a main-looper Handler and runs
 * under the class lock, in posting order. When the posted work runs, it re-reads the session
 * field, so it finds the session if init's creation task ran first and is dropped otherwise. open
 * and close also start and stop the upload scheduler and the time-played tracker. Upload requests
 * run on a single-thread executor. resetInternalState clears every field so init can run again.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beltatia.platform.services.analytics.OnSessionCloseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class TopazClient {
  private static Context appContext;

  private static SessionHeaderCreator sessionHeaderCreator;
  /**
   * One thread, so upload requests run one at a time in the order they were made.
   */
  private static ExecutorService executorService = Executors.newFixedThreadPool(1);

  /**
   * Bound to the main looper, so every queued call runs on the main thread in the order it was
   * posted.
   */
  private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
  private static LocalyticsSession session;
  private static SessionUploadScheduler scheduler;
  private static TopazTotalTimePlayedTracker timePlayedTracker;

  /**
   * Returns the class to its pre-init state. shutdown lets a running upload task finish but
   * rejects new ones, so a fresh executor replaces it.
   */
  static void resetInternalState() {
    TopazClient.appContext = null;
    TopazClient.sessionHeaderCreator = null;
    TopazClient.executorService.shutdown();
    TopazClient.executorService = Executors.newFixedThreadPool(1);
    // Drops every task still queued, so none of them recreates the session after the reset.
    TopazClient.uiThreadHandler.removeCallbacksAndMessages(null);
    TopazClient.session = null;
    TopazClient.scheduler = null;
    TopazClient.timePlayedTracker = null;
  }

  /**
   * The class lock makes queued work exclude the static synchronized methods, such as
   * initializeTopazTotalTimePlayedTracker.
   */
  private static void addToUiThreadQueue(final Runnable r) {
    uiThreadHandler.post(
        new Runnable() {
          @Override
          public void run() {
            synchronized (TopazClient.class) {
              r.run();
            }
          }
        });
  }

  public static void init(
      Context context,
      SupportedPlatforms platform,
      boolean isDebug,
      String topazAppId,
      boolean isReinstall,
      OnSessionCloseListener sessionCloseListener,
      TopazIdentification topazIdentification) {
    // The short overload treats the app as single-activity.
    TopazClient.init(context, true, platform, isDebug, topazAppId, isReinstall, sessionCloseListener, topazIdentification);
  }

  public static void init(
      Context context,
      boolean isSingleActivityApp,
      final SupportedPlatforms platform,
      final boolean isDebug,
      final String topazAppId,
      final boolean isReinstall,
      final OnSessionCloseListener sessionCloseListener,
      final TopazIdentification topazIdentification) {
    // A second init is ignored, also before the first one's queued task has built the session: the
    // scheduler is set at once below.
    if (session != null || scheduler != null) return;

    // Only the application context is kept in the static field, not the caller's context.
    TopazClient.appContext = context.getApplicationContext();

    // The session is built when this runnable runs, not now. Calls that find no session until then
    // are posted behind it, so they see the session when they run.
    addToUiThreadQueue(new Runnable() {
      @Override
      public void run() {
        TopazClient.session = new LocalyticsSession(
                appContext,
                topazAppId,
                platform,
                isDebug,
                isReinstall,
                sessionCloseListener,
                topazIdentification
        );
        TopazClient.session.setIsSingleActivityApp(isSingleActivityApp);
        // The session field is already set at this point, so open calls the session directly and
        // starts the timers.
        TopazClient.open();
      }
    });
    // Set before init returns, so any later init hits the guard above.
    TopazClient.scheduler = new SessionUploadScheduler();

    initializeTopazTotalTimePlayedTracker(context);
  }

  /**
   * The null check under the class lock ensures a single tracker is ever created.
   */
  private static synchronized void initializeTopazTotalTimePlayedTracker(Context context) {
    if (timePlayedTracker == null) {
      timePlayedTracker = new TopazTotalTimePlayedTracker(context);
    }
  }

  /**
   * Becomes true only after init's queued task has run, not as soon as init returns.
   */
  public static boolean isInitialized() {
    return TopazClient.session != null;
  }

  public static void open() {
    open(null);
  }

  /**
   * init must have run first, because the tracker and scheduler are used without null checks. The
   * timers start at once, even when the session open itself is queued.
   */
  public static void open(final List<String> customDimensions) {
    LocalyticsSession session = TopazClient.session;
    if (session == null) {
      addToUiThreadQueue(new Runnable() {
        @Override
        public void run() {
          LocalyticsSession queuedSession = TopazClient.session;
          if (queuedSession != null) {
            queuedSession.open(customDimensions);
          }
        }
      });
    } else {
        session.open(customDimensions);
    }
    timePlayedTracker.startTimer();
    scheduler.startTimer();
  }

  public static void close() {
    close(null);
  }

  /**
   * Mirrors open: the session close may be queued, but both timers stop at once.
   */
  public static void close(final List<String> customDimensions) {
    LocalyticsSession session = TopazClient.session;
    if (session == null) {
      addToUiThreadQueue(new Runnable() {
        @Override
        public void run() {
          LocalyticsSession queuedSession = TopazClient.session;
          if (queuedSession != null) {
            queuedSession.close(customDimensions);
          }
        }
      });
    } else {
      session.close(customDimensions);
    }
    timePlayedTracker.stopTimer();
    scheduler.stopTimer();
  }

  public static void tagEvent(String event) {
    tagEvent(event, null);
  }

  public static void tagEvent(String event, Map<String, String> attrs) {
    tagEvent(event, attrs, null);
  }

  public static void tagEvent(String event, Map<String, String> attrs, List<String> customDimensions) {
    // Tags with a customer value increase of 0.
    tagEvent(event, attrs, customDimensions, 0);
  }

  /**
   * The field is read once into a local, so the check and the call use the same session. The
   * queued runnable reads it again when it runs. The scheduler counts the tag even when the
   * session call is queued.
   */
  public static void tagEvent(final String event, final Map<String, String> attrs, final List<String> customDimensions, final long customerValueIncrease) {
    LocalyticsSession session = TopazClient.session;
    if (session == null) {
      // put this thing in a queue until the session is initialized
      addToUiThreadQueue(
          new Runnable() {
            @Override
            public void run() {
              LocalyticsSession queuedSession = TopazClient.session;
              if (queuedSession != null) {
                queuedSession.tagEvent(event, attrs, customDimensions, customerValueIncrease);
              }
            }
          });
    } else {
        session.tagEvent(event, attrs, customDimensions, customerValueIncrease);
    }
    SessionUploadScheduler scheduler = TopazClient.scheduler;
    if (scheduler != null) {
        scheduler.trackTagEvent();
    }
  }

  public static void tagScreen(final String screen) {
    LocalyticsSession session = TopazClient.session;
    if (session == null) {
      addToUiThreadQueue(
          new Runnable() {
            @Override
            public void run() {
              LocalyticsSession queuedSession = TopazClient.session;
              if (queuedSession != null) {
                queuedSession.tagScreen(screen);
              }
            }
          });
    } else {
      session.tagScreen(screen);
    }
    SessionUploadScheduler scheduler = TopazClient.scheduler;
    if (scheduler != null) {
      scheduler.trackTagEvent();
    }
  }

  /**
   * Unlike tagging, this call does not notify the upload scheduler.
   */
  public static void setValueForIdentifier(final String identifier, final String value) {
    LocalyticsSession session = TopazClient.session;
    if (session == null) {
      addToUiThreadQueue(
          new Runnable() {
            @Override
            public void run() {
              LocalyticsSession queuedSession = TopazClient.session;
              if (queuedSession != null) {
                queuedSession.setCustomerData(identifier, value);
              }
            }
          });
    } else {
      session.setCustomerData(identifier, value);
    }
  }

  public static SessionHeaderCreator getSessionHeaderCreator() {
    return sessionHeaderCreator;
  }

  public static void setSessionHeaderCreator(SessionHeaderCreator sessionHeaderCreator) {
    TopazClient.sessionHeaderCreator = sessionHeaderCreator;
  }

  /** Asks the session, on the executor thread, to upload all pending events. */
  public static void triggerAllEventsUpload() {
    // The upload runs off the caller's thread, and the session is read when the task runs, so a
    // session created after this call is still used.
    executorService.execute(
        new Runnable() {
          @Override
          public void run() {
            LocalyticsSession currentSession = TopazClient.session;
            if (currentSession != null) currentSession.triggerUploadMessage();
          }
        });
    SessionUploadScheduler scheduler = TopazClient.scheduler;
    if (scheduler != null) {
      scheduler.trackUploadEvent();
    }
  }

  public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
    return (HttpURLConnection) new URL(url).openConnection();
  }

  static HttpPost getHttpPost(String url) {
    return new HttpPost(url);
  }

  static DefaultHttpClient getHttpClient() {
    return new DefaultHttpClient();
  }

  /**
   * The thread is started before it is returned, so its looper is available at once; it runs at
   * background priority.
   */
  static HandlerThread getHandlerThread(String threadName) {
    HandlerThread thread = new HandlerThread(threadName, android.os.Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    return thread;
  }
}
