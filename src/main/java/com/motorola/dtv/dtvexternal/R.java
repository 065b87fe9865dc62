package com.motorola.dtv.dtvexternal;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int app_name = 2131755051;

    private string() {
    }
  }
}
