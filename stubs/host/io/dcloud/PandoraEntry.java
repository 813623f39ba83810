// Stand-in for the hybrid runtime's entry activity (the host program is not rebuilt here): a plain
// Activity for MainActivity to extend.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
