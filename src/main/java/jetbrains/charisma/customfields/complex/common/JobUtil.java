package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Helpers of the bundle editors while user action jobs (deleting an element, converting a field)
 * hold a bundle or its elements.
 */
public class JobUtil {
  public JobUtil() {
  }

  /**
   * Whether the current user may edit the bundle now. While a job holds the bundle it may not, and
   * the component is refreshed once the job ends.
   */
  public static boolean getEditableAndListen(Entity bundle, final TemplateComponent component) {
    final UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    if (jobs.hasNotFinishedJobForEntity(bundle)) {
      jobs.registerEntityReleaseHandler(bundle, new Runnable() {
        public void run() {
          jobs.unregisterEntityReleaseHandler(this);
          refresh(component);
        }
      });
      return false;
    }
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isAccessible(OperationImpl.UPDATE.get(), bundle);
  }

  /**
   * The bundle's elements a job still holds.
   */
  public static Iterable<Entity> getNotAccessibleFields(Entity bundle) {
    final UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    return Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return jobs.hasNotFinishedJobForEntity(it);
      }
    }).toListSequence();
  }

  /**
   * Refreshes the component when the bundle changes.
   */
  public static IEntityListener<Entity> createBundleListener(final TemplateComponent component, Entity bundle) {
    return new EntityAdapter<Entity>() {
      public void updatedAsync(Entity old, Entity current) {
        refresh(component);
      }

      public void removedAsync(Entity removed) {
        refresh(component);
      }
    };
  }

  private static void refresh(TemplateComponent component) {
    Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
  }
}
