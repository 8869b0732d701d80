/*
 * Wraps one IndoorLocationManager reference so that listeners and parsers can share it.
 */
package com.elderex.obfuscated;

public final class LocatorHolder {
    public IndoorLocationManager locator;

    public LocatorHolder(IndoorLocationManager locator) {
        this.locator = locator;
    }
}
