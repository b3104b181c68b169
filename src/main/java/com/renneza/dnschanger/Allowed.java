package com.renneza.dnschanger;

/**
 * The answer of isAddressAllowed to the native engine. The engine forwards nothing, so it reads
 * no fields.
 */
public class Allowed {
}
