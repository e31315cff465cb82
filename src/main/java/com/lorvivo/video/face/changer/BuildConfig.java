package com.lorvivo.video.face.changer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
