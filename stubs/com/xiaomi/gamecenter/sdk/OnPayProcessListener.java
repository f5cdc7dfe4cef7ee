// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk): the pay result listener.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
