package com.bellabex.gamedns.utility;

/**
 * Names of Intent extras passed between screens.
 */
public enum Extra {
    EXTRA_UID
}
