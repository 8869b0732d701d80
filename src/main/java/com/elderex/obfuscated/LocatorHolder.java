package com.elderex.obfuscated;

public final class LocatorHolder {
    public IndoorLocationManager locator;

    private LocatorHolder(IndoorLocationManager locator) {
        this.locator = locator;
    }

    /**
     * The byte argument is ignored. It only selects this public constructor.
     */
    public LocatorHolder(IndoorLocationManager locator, byte b) {
        this(locator);
    }
}
