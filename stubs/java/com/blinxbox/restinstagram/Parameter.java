/*
 * Replacement for the Instagram REST client library, which can't be had here: one query parameter.
 */
package com.blinxbox.restinstagram;

public class Parameter {
    final String name;
    final Object value;

    public Parameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
