// Stand-in for the hybrid runtime's webview handle (the host program is not rebuilt here): the
// one member the plug-in calls.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IWebview {

    Context getContext();
}
