/*
 * A base for the app's privacy controller, passed in through TapAdConfig.withCustomController; the
 * first init stores it in ConsentManager.controller. The class declares no abstract method, so an
 * empty subclass allows everything, and each override can withhold one kind of data.
 */
package com.tapsdk.tapad;

/**
 * The app's privacy choices. Each query allows its data by default; an app overrides the ones it
 * withholds. Without a controller the SDK collects none of these.
 */
public abstract class TapAdCustomController {

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    /** Whether the list of installed apps may be read. */
    public boolean alist() {
        return true;
    }
}
