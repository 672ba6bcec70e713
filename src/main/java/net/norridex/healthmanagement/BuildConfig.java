package net.norridex.healthmanagement;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
