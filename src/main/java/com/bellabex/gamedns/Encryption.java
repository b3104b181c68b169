package com.bellabex.gamedns;

/**
 * Holds the key, salt and iv it was created with. Loading keeps the instance in a field and
 * never uses it, so it has no other members.
 */
public class Encryption {

    private final String key;
    private final String salt;
    private final byte[] iv;

    private Encryption(String key, String salt, byte[] iv) {
        this.key = key;
        this.salt = salt;
        this.iv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption(key, salt, iv);
    }
}
