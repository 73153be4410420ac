// Stand-in for Capacitor's bridge, see BridgeActivity.
package com.getcapacitor;

import org.json.JSONObject;

/** The JSON object that goes between the web layer and a plug-in. */
public class JSObject extends JSONObject {}
