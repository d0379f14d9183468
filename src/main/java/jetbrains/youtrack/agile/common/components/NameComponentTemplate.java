/*
 * Shared base of the field-editor templates that hold their display text in name. Subclass
 * builders extend NameComponentBuilder, so name can be set beside their own setters.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;

/**
 * Base of the components of the stateless field editors: the text they show (name).
 */
public class NameComponentTemplate extends BaseTemplate {
  protected String name;

  protected NameComponentTemplate() {
  }

  protected void init(NameComponentTemplate.NameComponentBuilder builder) {
    super.init(builder);
  }

  public static class NameComponentBuilder extends BaseTemplate.Builder {
    protected NameComponentBuilder(NameComponentTemplate template) {
      super(template);
    }

    /**
     * This setter returns NameComponentBuilder, so call it last in a subclass chain.
     */
    public NameComponentTemplate.NameComponentBuilder name(String value) {
      ((NameComponentTemplate) template).name = value;
      return this;
    }
  }
}
