package com.garvifen.ca.activity;

public final class BuildConfig {
  public final static boolean DEBUG=true;
}
