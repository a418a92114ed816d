// Stand-in for Qt's host activity (Qt's Android bindings, not a package): a plain Activity,
// with nothing of Qt, so that the client's activities run without the Qt program.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
