/*
 * Maps template class names to dependency records and template names, and computes the CSS files
 * and sorted JavaScript files a page's templates need. setTemplateDependencies must run before any
 * lookup, because it creates the maps that lookups read. Each collection walks inner templates
 * depth-first and visits each template once, starting with the layout and then the root template.
 * Results are cached per root template name, or per root plus dynamic template for dynamic
 * scripts, and each cache is guarded by synchronizing on itself.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.JsDependencyManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TemplateDependencyManager {
  /**
   * Keyed by template class name, so the names handed to the collectors are matched against class
   * names.
   */
  private Map<String, TemplateDependency> templateDependencies;
  private Map<String, String> templateNameToClass;
  private Map<String, String> templateClassToName;
  /**
   * These caches are keyed by root name only, so the layout given with the first request for a
   * root decides the cached result for later calls with any layout.
   */
  private Map<String, Set<String>> cachedTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());
  private Map<String, Set<String>> cachedCssDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());
  private Map<String, Set<String>> cachedDynamicTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());

  /**
   * Replaces all three maps with new ones built from the list; a later entry with the same class
   * name or template name overwrites an earlier one.
   */
  public void setTemplateDependencies(List<TemplateDependency> templateDependencies) {
    this.templateDependencies = MapSequence.fromMap(new HashMap<String, TemplateDependency>());
    this.templateNameToClass = MapSequence.fromMap(new HashMap<String, String>());
    this.templateClassToName = MapSequence.fromMap(new HashMap<String, String>());
    ListSequence.fromList(templateDependencies).visitAll(new IVisitor<TemplateDependency>() {
      @Override
      public void visit(TemplateDependency it) {
        MapSequence.fromMap(TemplateDependencyManager.this.templateDependencies).put(it.getClassName(), it);
        MapSequence.fromMap(templateNameToClass).put(it.getName(), it.getClassName());
        MapSequence.fromMap(templateClassToName).put(it.getClassName(), it.getName());
      }
    });
  }

  public TemplateDependency getTemplateJsDependency(String templateClassName) {
    return MapSequence.fromMap(templateDependencies).get(templateClassName);
  }

  public String getTemplateClassName(String templatName) {
    return MapSequence.fromMap(this.templateNameToClass).get(templatName);
  }

  public String getTemplateName(String templatClass) {
    return MapSequence.fromMap(this.templateClassToName).get(templatClass);
  }

  /**
   * Looks up the component's runtime class name, so a class not registered under that exact name
   * yields null.
   */
  public String getTemplateName(TemplateComponent tc) {
    return MapSequence.fromMap(this.templateClassToName).get(tc.getClass().getName());
  }

  /**
   * Collects layout CSS, then root CSS, into an insertion-ordered set, so files keep the order in
   * which they are first reached and duplicates drop out. The shared visited set means a template
   * nested in both is walked only once.
   */
  public Iterable<String> getCssDependencies(String layoutName, String rootTemplateName) {
    Set<String> css;
    synchronized (this.cachedCssDependencies) {
      css = MapSequence.fromMap(cachedCssDependencies).get(rootTemplateName);
      if (css == null) {
        css = SetSequence.fromSet(new LinkedHashSet<String>());

        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateCssDependencies(layoutName, visitedTemplates, css);
        collectTemplateCssDependencies(rootTemplateName, visitedTemplates, css);

        MapSequence.fromMap(cachedCssDependencies).put(rootTemplateName, css);
      }
    }

    return css;
  }

  /**
   * Script roots go into an unordered set and are then sorted by the jsDependencyManager bean with
   * no exclusions; the sorted result, not the raw set, is cached.
   */
  public Iterable<String> getSortedDependencies(String layoutName, String rootTemplateName) {
    Set<String> jsRoots;
    synchronized (this.cachedTemplateJsDependencies) {
      jsRoots = MapSequence.fromMap(cachedTemplateJsDependencies).get(rootTemplateName);
      if (jsRoots == null) {

        jsRoots = SetSequence.fromSet(new HashSet<String>());

        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateDependencies(layoutName, visitedTemplates, jsRoots);
        collectTemplateDependencies(rootTemplateName, visitedTemplates, jsRoots);

        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, null);

        MapSequence.fromMap(cachedTemplateJsDependencies).put(rootTemplateName, jsRoots);
      }
    }

    return jsRoots;
  }

  /**
   * The key joins both names with no separator, for example root "a" and dynamic "bc" give "abc".
   * Only the dynamic template's tree is collected, and the page's own sorted scripts are passed as
   * exclusions. The dynamic cache lock is held while getSortedDependencies takes the template
   * cache lock, always in that order.
   */
  public Iterable<String> getDynamicDependencies(String layoutName, String rootTemplateName, String dynamicTemplateName) {
    Set<String> jsRoots;
    synchronized (this.cachedDynamicTemplateJsDependencies) {
      jsRoots = MapSequence.fromMap(cachedDynamicTemplateJsDependencies).get(rootTemplateName + dynamicTemplateName);
      if (jsRoots == null) {
        jsRoots = SetSequence.fromSet(new HashSet<String>());
        Iterable<String> exceptDependencies = getSortedDependencies(layoutName, rootTemplateName);
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateDependencies(dynamicTemplateName, visitedTemplates, jsRoots);

        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, exceptDependencies);

        MapSequence.fromMap(cachedDynamicTemplateJsDependencies).put(rootTemplateName + dynamicTemplateName, jsRoots);
      }
    }
    return jsRoots;
  }

  /**
   * Null or empty names and already visited templates are skipped, which also stops cycles among
   * inner templates; a name with no record adds nothing. Otherwise the template's CSS is added,
   * then each inner template is walked by class name.
   */
  private void collectTemplateCssDependencies(String dependencyName, Set<String> visitedTemplates, Set<String> css) {
    if (dependencyName != null && dependencyName.length() > 0) {
      if (SetSequence.fromSet(visitedTemplates).contains(dependencyName)) {
        // already processed 
      } else {
        SetSequence.fromSet(visitedTemplates).addElement(dependencyName);

        TemplateDependency dependency = MapSequence.fromMap(this.templateDependencies).get(dependencyName);
        if (dependency != null) {
          SetSequence.fromSet(css).addSequence(ListSequence.fromList(dependency.getCssDependencies()));
          for (InnerTemplate innerTemplateName : ListSequence.fromList(dependency.getInnerTemplates())) {
            collectTemplateCssDependencies(innerTemplateName.getClassName(), visitedTemplates, css);
          }
        }
      }
    }
  }

  /**
   * Same walk as the CSS collector, gathering script dependencies instead.
   */
  private void collectTemplateDependencies(String dependencyName, Set<String> visitedTemplates, Set<String> jsRoots) {
    if (dependencyName != null && dependencyName.length() > 0) {
      if (SetSequence.fromSet(visitedTemplates).contains(dependencyName)) {
        // already processed 
      } else {
        SetSequence.fromSet(visitedTemplates).addElement(dependencyName);

        TemplateDependency dependency = MapSequence.fromMap(this.templateDependencies).get(dependencyName);
        if (dependency != null) {
          SetSequence.fromSet(jsRoots).addSequence(ListSequence.fromList(dependency.getDependencies()));
          for (InnerTemplate innerTemplateName : ListSequence.fromList(dependency.getInnerTemplates())) {
            collectTemplateDependencies(innerTemplateName.getClassName(), visitedTemplates, jsRoots);
          }
        }
      }
    }
  }

}
