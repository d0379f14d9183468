package jetbrains.youtrack.notifications.model;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Map;

/**
 * The root of a render: a variable missing from the data, or set to null, is undefined, which the
 * templates test with ?? and give defaults with !.
 */
public class NullSafeRootSimpleHash extends SimpleHash {
  private final Map<String, Object> rootMap;

  public NullSafeRootSimpleHash(Map<String, Object> rootMap, EntityFreemarkerWrapper wrapper) {
    super(rootMap, wrapper);
    this.rootMap = rootMap;
  }

  public TemplateModel get(String key) throws TemplateModelException {
    return (rootMap.get(key) == null ?
      null :
      super.get(key)
    );
  }
}
