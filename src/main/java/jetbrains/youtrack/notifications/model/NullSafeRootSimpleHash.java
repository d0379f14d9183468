package jetbrains.youtrack.notifications.model;

import freemarker.template.SimpleHash;

import java.util.Map;

/**
 * The root of a render: a variable missing from the data, or set to null, is undefined (as
 * SimpleHash has it), which the templates test with ?? and give defaults with !.
 */
public class NullSafeRootSimpleHash extends SimpleHash {
  public NullSafeRootSimpleHash(Map<String, Object> rootMap, EntityFreemarkerWrapper wrapper) {
    super(rootMap, wrapper);
  }
}
