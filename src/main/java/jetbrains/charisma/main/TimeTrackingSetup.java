/*
 * Wires time tracking into the program's start in three steps: persistent classes, then beans and
 * listeners, then initial data. registerBeans registers the period field type, a converter from
 * the integer field type, an issue tab bean, the period editor and the settings admin page, and
 * defers period.install() to a transaction run from an after-init callback. It also adds a
 * field-replace handler (replaceField) and an async listener on TimeTrackingSettings
 * (recalculateTimeSpent). createInitialData finds or creates the WorkTimeSettings entity and
 * publishes it. The replace handler and the deferred install share the one PeriodFieldType
 * instance, so the identity test in replaceField compares against the registered type.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.IntegerToPeriodConverter;
import jetbrains.youtrack.timetracking.periodField.PeriodEditor_HtmlTemplateComponent;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.periodField.RecalculateSpendTimeFieldForIssues;
import jetbrains.youtrack.timetracking.periodField.SubtasktsListenerServiceLocatorListener;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.ui.TimeTrackingSettings_HtmlTemplateComponent;
import webr.framework.controller.BaseApplication;

/**
 * The time tracking's part of the start: its persistent classes; the period field type with its
 * keywords and the conversion from integer fields; the work-time settings (8 hours a day, 5 days a
 * week unless the store has others); the subtask listener; the period editor mounted by its
 * template name and a project's time-tracking settings (/TimeTrackingSettings?project=<id>) in the
 * admin layout. A project's time tracking follows its fields when they are converted, and its
 * spent-time field is rebuilt from the work items in the background whenever the settings get that
 * field or are enabled.
 */
public class TimeTrackingSetup {
  public TimeTrackingSetup() {
  }

  public static void registerPersistentClasses() {
    new TimeTrackingSettingsImpl().run();
    new IssueWorkItemImpl().run();
  }

  public static void registerBeans() {
    // This single instance goes to the registration, the converter, the deferred install and the
    // replace handler, and replaceField's == test matches only this object.
    final PeriodFieldType period = new PeriodFieldType();
    CustomFieldsSetup.register(period, "period", "periodFieldType");
    ((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters().add(new IntegerToPeriodConverter((CustomFieldType) ServiceLocator.getBean("integerFieldType"), period));
    ServiceLocator.setBean("timeTrackingIssueTab", new TimeTrackingIssueTab("timetracking"));
    BaseApplication.registerTemplateComponent("PeriodEditor", PeriodEditor_HtmlTemplateComponent.class);
    BaseApplication.registerController("TimeTrackingSettings", new CustomFieldsSetup.AdminPage("TimeTrackingSettings") {
      protected TemplateComponent createComponent(TemplateActionController controller, LayoutComponent layout) {
        return new TimeTrackingSettings_HtmlTemplateComponent(controller, layout, getTemplateName(), null);
      }
    });
    // The instance is not stored; it is created only for what its constructor does.
    new SubtasktsListenerServiceLocatorListener();
    // Also not stored: its onAfterInit runs period.install() inside a transaction.
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            period.install();
          }
        });
      }
    };
    ((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers().add(new CustomFieldReplaceHandler() {
      public void processReplace(Entity oldField, Entity newField) {
        replaceField(oldField, newField, period);
      }
    });
    EventsMultiplexer.getInstance().addListener("TimeTrackingSettings", new EntityAdapter<Entity>() {
      // A new settings entity has no earlier state, so passing null makes recalculateTimeSpent
      // treat it as changed.
      public void addedAsync(Entity added) {
        recalculateTimeSpent(null, added);
      }

      public void updatedAsync(Entity old, Entity current) {
        recalculateTimeSpent(old, current);
      }
    });
  }

  /**
   * Registers bean "workTimeSettings", made first when the store has none.
   */
  public static void createInitialData() {
    // _Txn.eval returns the entity from inside the transaction, so the bean is whichever entity
    // was found or created there.
    ServiceLocator.setBean("workTimeSettings", _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // The first WorkTimeSettings entity is used; any others are ignored.
        Entity settings = QueryOperations.getFirst(QueryOperations.queryGetAll("WorkTimeSettings"));
        if (EntityOperations.equals(settings, null)) {
          settings = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("WorkTimeSettings");
          // These defaults are set only on a newly created entity; an existing entity keeps its
          // values.
          PrimitiveAssociationSemantics.set(settings, "hoursADay", 8, Integer.class);
          PrimitiveAssociationSemantics.set(settings, "daysAWeek", 5, Integer.class);
        }
        return settings;
      }
    }));
  }

  /**
   * The project's time tracking follows its field to the new one, or lets it go when the new one is
   * no period.
   */
  private static void replaceField(Entity oldField, Entity newField, PeriodFieldType period) {
    // The settings are reached through the old field's project; if that project has no
    // time-tracking settings there is nothing to update.
    Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(oldField, "project"), "timeTrackingSettings");
    if (EntityOperations.equals(settings, null)) {
      return;
    }
    Entity prototype = AssociationSemantics.getToOne(newField, "prototype");
    // Compared by identity with the registered period type, not by name.
    boolean periodField = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == period;
    // Only links that point at the old field change. For example, if timeSpent is the old field,
    // estimate is another field and the new field is not a period, timeSpent becomes null and
    // estimate stays as it was.
    for (String link : new String[]{"timeSpent", "estimate"}) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(settings, link), oldField)) {
        DirectedAssociationSemantics.setToOne(settings, link, (periodField ? newField : null));
      }
    }
  }

  private static void recalculateTimeSpent(Entity old, Entity settings) {
    Entity timeSpent = AssociationSemantics.getToOne(settings, "timeSpent");
    boolean enabled = PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
    // Counts as changed when there is no old state, when the timeSpent link now points at a
    // different field, or when the old settings were disabled. For example, old enabled with field
    // F and new enabled with F gives no job, while old disabled and new enabled with F gives one.
    boolean changed = old == null || !(EntityOperations.equals(AssociationSemantics.getToOne(old, "timeSpent"), timeSpent)) || !(PrimitiveAssociationSemantics.get(old, "enabled", Boolean.class, null));
    // A recalculation job is requested only when the settings are enabled, changed and have a
    // timeSpent field, passing that field both to the job and to the container.
    if (enabled && changed && !(EntityOperations.equals(timeSpent, null))) {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new RecalculateSpendTimeFieldForIssues(timeSpent), "Recalculate spent time", timeSpent);
    }
  }
}
