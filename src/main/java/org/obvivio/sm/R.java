package org.obvivio.sm;

/**
 * Это класс, созданный автоматически на этапе компиляции, который содержит ссылки на все ресурсы этого приложения. Он не подлежит изменению
 * вручную.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int purple_200 = 2131034199;

    public static int purple_500 = 2131034200;

    public static int purple_700 = 2131034201;

    public static int teal_200 = 2131034214;

    public static int teal_700 = 2131034215;

    public static int white = 2131034220;
  }

  public static final class drawable {
    private drawable() {}

    public static int obvivio_logo = 2131165290;

    public static int ic_launcher_background = 2131165299;

    public static int ic_launcher_foreground = 2131165300;

    public static int ic_notification = 2131165301;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class raw {
    private raw() {}

    public static int sectigo_server_auth_root_r46 = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
  }

  public static final class style {
    private style() {}

    public static int Theme_DTNBWEDSM = 2131689743;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int file_paths = 2131820546;

    public static int network_security_config = 2131820547;
  }
}
