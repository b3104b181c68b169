package com.galsaren.popupdialog;

/**
 * Variable ids of the binding layouts, in the order the data-binding compiler numbers them.
 */
public class BR {
    public static final int _all = 0;

    public static final int dialog = 1;

    public static final int item = 2;

    public static final int listener = 3;
}
