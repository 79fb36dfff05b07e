package com.galvera.Galvera.communication;

import java.util.HashMap;

/**
 * String values that the engine side sets for the Java side to read.
 */
public final class GalveraNativeBridge {
  /**
   * Shared by all callers, with no locking.
   */
  private static final HashMap<String, String> values = new HashMap<String, String>();

  public static void setString(String key, String value) {
    values.put(key, value);
  }

  /**
   * Returns defaultValue when the key was never set.
   */
  public static String getString(String key, String defaultValue) {
    String value = values.get(key);
    // A key set to null also yields defaultValue, so null can't be read back as a value.
    return value != null ? value : defaultValue;
  }
}
