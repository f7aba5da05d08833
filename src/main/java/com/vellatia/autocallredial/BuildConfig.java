package com.vellatia.autocallredial;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
