/*
 * Android Application subclass whose static socketInfo holds the socket each PlainTCP.connect
 * stores.
 */
package com.melsalix.stream.net;

import android.app.Application;

import java.net.Socket;

public class NetInformation extends Application {
    public static Socket socketInfo;
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
