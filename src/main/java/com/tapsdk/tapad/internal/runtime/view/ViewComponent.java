/*
 * One view kind: an int type code paired with a name.
 */
package com.tapsdk.tapad.internal.runtime.view;

/**
 * A kind of view the engine builds on a surface: its type code (the engine's createView names
 * it) and its name.
 */
public interface ViewComponent {
    int getType();

    String getName();
}
