package org.obvivio.sm;

/**
 * Автоматически генерируемый класс поможет получить доступ к информации о сборке.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.obvivio.sm";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.10";
}
