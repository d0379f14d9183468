/*
 * Holds the list given to its constructor; getValues returns that same list object, uncopied, so
 * changes through either reference are shared.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.List;

/**
 * Bean "auxiliaryTemplateDescriptors": the template components.
 */
public class AuxiliaryTemplateDescriptorList {
  private final List<AuxiliaryTemplateDescriptor> values;

  public AuxiliaryTemplateDescriptorList(List<AuxiliaryTemplateDescriptor> values) {
    this.values = values;
  }

  public List<AuxiliaryTemplateDescriptor> getValues() {
    return values;
  }
}
