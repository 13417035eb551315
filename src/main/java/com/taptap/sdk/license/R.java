package com.taptap.sdk.license;

public final class R {
  private R() {
  }

  public static final class color {
    public static int color_tap = 0x7f04000f;

    public static int color_title = 0x7f040010;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_button = 0x7f06001a;

    public static int bg_dialog_open = 0x7f06001c;

    public static int bg_divider = 0x7f06001d;

    public static int bg_test_mode_tips = 0x7f060020;

    public static int ic_close = 0x7f060045;

    public static int ic_tap = 0x7f060048;

    public static int ic_tap_logo = 0x7f060049;

    public static int ic_test_mode_tips = 0x7f06004a;

    private drawable() {
    }
  }

  public static final class id {
    public static int dialog_check_license_tv = 0x7f080079;

    public static int dialog_choose_cn_iv = 0x7f08007a;

    public static int dialog_choose_cn_tv = 0x7f08007b;

    public static int dialog_choose_container = 0x7f08007c;

    public static int dialog_choose_global_iv = 0x7f08007d;

    public static int dialog_choose_global_tv = 0x7f08007e;

    public static int dialog_close_button = 0x7f08007f;

    public static int dialog_install_button = 0x7f080080;

    public static int dialog_install_container = 0x7f080081;

    public static int dialog_install_message = 0x7f080082;

    public static int dialog_loading_container = 0x7f080083;

    public static int dialog_open_cn_button = 0x7f080084;

    public static int dialog_open_global_button = 0x7f080085;

    public static int dialog_root = 0x7f080086;

    public static int license_dialog_choose_title_tv = 0x7f0800af;

    private id() {
    }
  }

  public static final class layout {
    public static int layout_dialog = 0x7f0a0025;

    public static int layout_test_mode_tips = 0x7f0a0027;

    private layout() {
    }
  }

  public static final class string {
    public static int license_alert_download_taptap = 0x7f0d006c;

    public static int license_alert_license_no = 0x7f0d006d;

    public static int license_checking_license = 0x7f0d006e;

    public static int license_dialog_choose_tap_cn = 0x7f0d006f;

    public static int license_dialog_choose_tap_global = 0x7f0d0070;

    public static int license_dialog_choose_title = 0x7f0d0071;

    public static int license_download_taptap = 0x7f0d0072;

    public static int license_open_taptap = 0x7f0d0073;

    public static int license_test_tips = 0x7f0d0074;

    private string() {
    }
  }
}
