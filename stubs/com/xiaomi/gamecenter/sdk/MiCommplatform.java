// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk.MiCommplatform).
// Init keeps the app info; login signs in (code 0, a user id); answers are posted on the main looper.
// It answers unpaid: an offline pay ends with code -18004 (cancelled) unless a test's own call
// (payNextPurchase) says the next one is paid, then it ends with code 0.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.ArrayList;
import java.util.List;

public final class MiCommplatform {
    private static MiCommplatform instance;
    private static boolean paid;
    private static long nextUid = 1;

    private final MiAppInfo appInfo;
    private final List<MiBuyInfoOffline> paidOrders = new ArrayList<>();

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Activity activity, MiAppInfo miAppInfo) {
        instance = new MiCommplatform(miAppInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = new MiAccountInfo(nextUid++);
        post(() -> listener.finishLoginProcess(0, account));
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline buyInfo, OnPayProcessListener listener) {
        int code = paid ? 0 : -18004;
        if (paid) paidOrders.add(buyInfo);
        paid = false;
        post(() -> listener.finishPayProcess(code));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Calls for tests and the example.

    /** The next offline pay is paid by the user. */
    public static void payNextPurchase() {
        paid = true;
    }

    /** The app info given to Init. */
    public MiAppInfo getAppInfo() {
        return appInfo;
    }

    /** The orders paid so far. */
    public List<MiBuyInfoOffline> getPaidOrders() {
        return paidOrders;
    }
}
