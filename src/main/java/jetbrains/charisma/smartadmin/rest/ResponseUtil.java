package jetbrains.charisma.smartadmin.rest;

import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;

/**
 * Helpers shared by the REST resources.
 */
public class ResponseUtil {
  public ResponseUtil() {
  }

  /**
   * A missing or empty parameter answers 400.
   */
  public static void isRequired(String name, String value) {
    if (value == null || value.length() == 0) {
      throw new BadRequestException("Parameter '" + name + "' is required.");
    }
  }
}
