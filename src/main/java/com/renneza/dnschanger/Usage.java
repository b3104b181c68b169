package com.renneza.dnschanger;

/**
 * The traffic report of the native engine's accountUsage callback, which reports nothing.
 */
public class Usage {
}
