package jetbrains.charisma.customfields.complex.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.charisma.plugins.CustomFieldType;

/**
 * Bean "customFieldConverters": the type conversions the prototype wizard offers.
 */
public class CustomFieldConverters {
  private final List<CustomFieldConverter> converters = new CopyOnWriteArrayList<CustomFieldConverter>();

  public CustomFieldConverters() {
  }

  public List<CustomFieldConverter> getConverters() {
    return converters;
  }

  /**
   * The converter from the type offered under the name, or null.
   */
  public CustomFieldConverter findConverter(CustomFieldType from, String to) {
    for (CustomFieldConverter converter : converters) {
      if (converter.getFrom() == from && converter.getPresentation().equals(to)) {
        return converter;
      }
    }
    return null;
  }
}
