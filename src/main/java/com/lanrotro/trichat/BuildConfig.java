package com.lanrotro.trichat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
