// Stand-in for the JPush push SDK's base activity: the push service is not rebuilt here, so it is a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
