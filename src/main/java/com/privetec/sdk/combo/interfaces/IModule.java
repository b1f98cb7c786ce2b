package com.privetec.sdk.combo.interfaces;

/**
 * A module that reports its version. Declared in Java so that Kotlin modules override
 * getVersion() while the managers read it as the property version.
 */
public interface IModule {
    String getVersion();
}
