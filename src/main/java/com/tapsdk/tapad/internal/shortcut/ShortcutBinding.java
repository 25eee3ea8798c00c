package com.tapsdk.tapad.internal.shortcut;

/** The shortcut an AdPayload is bound to; no job of this host binds one yet. */
public final class ShortcutBinding {
}
