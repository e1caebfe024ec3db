/*
 * Stand-in for the Flutter embedding's FlutterActivity: the Flutter engine and the Dart UI can't
 * run under Robolectric. It creates a stand-in engine in onCreate and hands it to
 * configureFlutterEngine; the README's example plays the Dart side on that engine's messenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public Context getContext() {
        return this;
    }

    /**
     * The engine the Dart side talks to.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
