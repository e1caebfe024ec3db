/*
 * Stand-in for Flutter's BinaryMessenger: one side's method-call handlers by channel name, joined
 * to the other side's messenger (the app's to Dart's and back). Calls pass as objects, not as
 * encoded bytes.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BinaryMessenger peer;

    /**
     * The messenger of the other side, made on first use.
     */
    public BinaryMessenger getPeer() {
        if (peer == null) {
            peer = new BinaryMessenger();
            peer.peer = this;
        }
        return peer;
    }
}
