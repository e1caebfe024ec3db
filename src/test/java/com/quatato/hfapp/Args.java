package com.quatato.hfapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Call arguments as Flutter's codec delivers them, from alternating names and values.
 */
final class Args {
    private Args() {
    }

    static Map<String, Object> of(Object... namesAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return args;
    }
}
