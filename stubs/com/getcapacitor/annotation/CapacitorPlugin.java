// Stand-in for Capacitor's bridge, see BridgeActivity.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The name under which the web layer calls the plug-in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
