/*
 * Lets a host pass its activity's resume and pause on to a creative view.
 */
package com.tapsdk.tapad.internal.runtime.web;

/**
 * A view on an ad surface that plays while its activity is resumed (a web creative).
 */
public interface CreativeHostView {
    void resume();

    void pause();
}
