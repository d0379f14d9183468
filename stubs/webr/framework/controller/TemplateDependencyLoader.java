// Stand-in for the web framework's generated dependency descriptors: reads the templates' CSS and scripts from classpath files webr/dependencies.json.
package webr.framework.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependency;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Each file is {"templates": [{"name", "className", "css": [...], "js": [...], "inner": [class names]}],
 * "scripts": {"script": [scripts it requires]}}; the files on the classpath are merged.
 */
public class TemplateDependencyLoader {
  private final List<TemplateDependency> templates = new ArrayList<TemplateDependency>();
  private final Map<String, List<String>> scriptRequires = new HashMap<String, List<String>>();

  public TemplateDependencyLoader() {
    try {
      for (URL url : Collections.list(TemplateDependencyLoader.class.getClassLoader().getResources("webr/dependencies.json"))) {
        try (InputStream in = url.openStream()) {
          Map<String, Object> file = new ObjectMapper().readValue(in, Map.class);
          if (file.get("templates") != null) {
            for (Map<String, Object> template : (List<Map<String, Object>>) file.get("templates")) {
              templates.add(dependency(template));
            }
          }
          if (file.get("scripts") != null) {
            scriptRequires.putAll((Map<String, List<String>>) file.get("scripts"));
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public List<TemplateDependency> getTemplates() {
    return templates;
  }

  public Map<String, List<String>> getScriptRequires() {
    return scriptRequires;
  }

  private static TemplateDependency dependency(final Map<String, Object> template) {
    final List<InnerTemplate> inner = new ArrayList<InnerTemplate>();
    for (final String className : list(template, "inner")) {
      inner.add(new InnerTemplate() {
        public String getClassName() {
          return className;
        }
      });
    }
    return new TemplateDependency() {
      public String getName() {
        return (String) template.get("name");
      }

      public String getClassName() {
        return (String) template.get("className");
      }

      public List<String> getCssDependencies() {
        return list(template, "css");
      }

      public List<String> getDependencies() {
        return list(template, "js");
      }

      public List<InnerTemplate> getInnerTemplates() {
        return inner;
      }
    };
  }

  private static List<String> list(Map<String, Object> template, String key) {
    return template.get(key) == null ? Collections.<String>emptyList() : (List<String>) template.get(key);
  }
}
