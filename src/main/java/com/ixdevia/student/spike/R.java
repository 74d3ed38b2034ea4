package com.ixdevia.student.spike;

/**
 * Application resource identifiers.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int boial_brand_mark = 2130968576;
    public static int boial_launcher_foreground = 2130968577;
    public static int boial_notification_icon = 2130968578;
    public static int boial_wordmark = 2130968579;
    public static int feedback_idea = 2130968599;
    public static int feedback_praise = 2130968600;
    public static int feedback_problem = 2130968601;
    public static int ic_ixdevia = 2130968604;
  }

  public static final class color {
    private color() {}

    public static int boial_launcher_background = 2130837506;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131361804;
    public static int com_google_firebase_crashlytics_version_control_info = 2131361805;
    public static int gcm_defaultSenderId = 2131361836;
    public static int google_api_key = 2131361837;
    public static int google_app_id = 2131361838;
    public static int google_crash_reporting_api_key = 2131361839;
    public static int project_id = 2131361901;
  }

  public static final class style {
    private style() {}

    public static int ReaderTheme = 2131427333;
  }

  public static final class xml {
    private xml() {}

    public static int api_network_security = 2131558400;
    public static int no_transfer = 2131558401;
    public static int share_paths = 2131558402;
  }
}
