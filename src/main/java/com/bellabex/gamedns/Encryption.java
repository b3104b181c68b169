package com.bellabex.gamedns;

/**
 * Loading keeps the instance getDefault returns in a field and never uses it, so it has no
 * other members and keeps nothing it is given.
 */
public class Encryption {

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption();
    }
}
