/*
 * Capacitor host activity: it registers RecSyncPlugin and RecWidgetPlugin before the bridge is
 * created, then calls WorkScheduler.ensure on every creation.
 */
package com.pelmevex.recordatorios;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Los plug-ins se registran antes de super.onCreate, donde el bridge los crea.
        registerPlugin(RecSyncPlugin.class);
        registerPlugin(RecWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        WorkScheduler.ensure(this);
    }
}
