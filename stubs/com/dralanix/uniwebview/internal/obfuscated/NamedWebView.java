/*
 * Stand-in for the UniWebView plug-in's web view (the type of h0.v): only its name.
 */
package com.dralanix.uniwebview.internal.obfuscated;

final class NamedWebView {
    private final String name;

    NamedWebView(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
