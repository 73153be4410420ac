// Stand-in for Capacitor's bridge, see BridgeActivity.
package com.getcapacitor;

import android.content.Context;

/** Base of a plug-in; the bridge hands it the activity as its context. */
public class Plugin {
    Context context;

    public Context getContext() { return context; }
}
