package com.alradex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cdv_background_color = 0x7F05002B;

    public static int cdv_splashscreen_background = 0x7F05002C;

    public static int cdv_splashscreen_icon_background = 0x7F05002D;
  }

  public static final class drawable {
    private drawable() {}

    public static int alradex_splash_logo = 0x7F07006C;

    public static int ic_action_next_item = 0x7F07006F;

    public static int ic_action_previous_item = 0x7F070070;

    public static int ic_action_remove = 0x7F070071;

    public static int ic_cdv_splashscreen = 0x7F070078;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7F0C0000;

    public static int ic_launcher_background = 0x7F0C0001;

    public static int ic_launcher_foreground = 0x7F0C0002;

    public static int ic_launcher_monochrome = 0x7F0C0003;

    public static int smallicon = 0x7F0C0004;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7F0E001B;

    public static int app_name = 0x7F0E001D;

    public static int launcher_name = 0x7F0E003B;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 0x7F0F0100;

    public static int Theme_Cordova_App_DayNight = 0x7F0F0117;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 0x7F110000;

    public static int cdv_core_file_provider_paths = 0x7F110001;

    public static int config = 0x7F110002;

    public static int network_security_config = 0x7F110003;

    public static int opener_paths = 0x7F110004;

    public static int provider_paths = 0x7F110005;

    public static int shared_files_provider_paths = 0x7F110006;
  }
}
