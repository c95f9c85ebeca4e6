package org.alririo.fieldtest;

/** Application-specific resources */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    /** Adaptive-icon foreground. */
    public static int pvp_test_foreground = 0x7f010001;

    /** Adaptive-icon background. */
    public static int pvp_test_background = 0x7f010000;
  }

  public static final class mipmap {
    private mipmap() {}

    /** Launcher icon. */
    public static int pvp_test = 0x7f020000;

  }


  public static final class string {
    private string() {}

    /** Display name of the app. */
    public static int app_name = 0x7f030000;

    /** Server hostname. */
    public static int pvp_server_host = 0x7f030001;

    /** Server port. */
    public static int pvp_server_port = 0x7f030002;
  }

  public static final class xml {
    private xml() {}

    /** Network security configuration. */
    public static int network_security_config = 0x7f040000;
  }
}
