// Stand-in for the hybrid runtime's callback bridge (the host program is not rebuilt here): where
// the host would hand the answer to the page's JavaScript, it prints one line a callback:
// "[callback] <id> <OK|ERROR> <keepCallback> <message>".
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        System.out.println("[callback] " + callbackId + " " + (status == OK ? "OK" : "ERROR") + " " + keepCallback + " " + message);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, String.valueOf(message), status, keepCallback);
    }
}
