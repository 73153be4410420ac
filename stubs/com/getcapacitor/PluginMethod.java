// Stand-in for Capacitor's bridge, see BridgeActivity.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in method that the web layer may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
