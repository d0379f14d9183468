/*
 * Wires the custom fields into the application through separate static entry points:
 * registerPersistentClasses, registerBeans and registerPages. createInitialData is reached from
 * InitialData.fill, inside that transaction. The six type objects are static singletons, so the
 * bean, the type registered with the prototypes, the converters, the assignee field and the
 * fresh-install prototypes all hold the same instance. registerBeans leaves install to a
 * ServiceLocatorAdapter callback that fires after bean initialization, where one transaction walks
 * the stored prototypes and then installs every type. AdminPage gives the two list pages one
 * shared layout-and-permission path, each subclass only building its component.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumContent_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleValues_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SelectStateBundleStepContainer_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.state.StateFieldType;
import jetbrains.charisma.customfields.complex.state.StateImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundles_RootHtmlTemplateController;
import jetbrains.charisma.customfields.complex.user.UserBundleContent_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.complex.user.UserProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.customfields.simple.common.NumberFieldConverter;
import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.ui.CustomFieldsList_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.DefaultValuesEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.ProjectCustomFieldList_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMaster_RootHtmlTemplateController;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The custom fields' part of the start: their persistent classes; the field types as beans, with
 * the conversions between them, the keyword trees and the replace handlers; their admin pages; on a
 * fresh install the fields "State" (with the bundle "States") and "Assignee"; once all beans are
 * there, the Issue links of the prototypes and the fields' keywords.
 */
public class CustomFieldsSetup {
  /**
   * Each pair is a state name and a flag string; Boolean.parseBoolean turns only "true" (in any
   * case) into true, and createInitialData creates the states in this array's order.
   */
  private static final String[][] STATES = {{"Submitted", "false"}, {"Open", "false"}, {"In Progress", "false"}, {"Fixed", "true"}, {"Won't fix", "true"}, {"Duplicate", "true"}};

  /**
   * One instance per type for the whole process: register, install, createInitialData, the
   * converters and the assignee field all use these objects, so a type fetched as a bean is the
   * very object the prototypes were registered with.
   */
  private static final FloatFieldType FLOAT = new FloatFieldType();
  private static final IntegerFieldType INTEGER = new IntegerFieldType();
  private static final StateFieldType STATE = new StateFieldType();
  private static final UserFieldType USER = new UserFieldType();
  private static final ReadOnlyFieldType READ_ONLY = new ReadOnlyFieldType();
  private static final EnumFieldType ENUM = new EnumFieldType();
  /**
   * The types install() walks; a type declared above but left out of this array is registered as a
   * bean yet never installed.
   */
  private static final CustomFieldType[] TYPES = {FLOAT, INTEGER, STATE, USER, READ_ONLY, ENUM};
  /**
   * Both the template component name registered in registerPages and the defaults renderer set on
   * every type by register, so the two must stay in step.
   */
  private static final String DEFAULTS_RENDERER = "DefaultValuesEditor";

  public CustomFieldsSetup() {
  }

  /**
   * Calls run() on a fresh instance of each of the eleven persistent classes behind prototypes,
   * defaults, bundles, fields and states.
   */
  public static void registerPersistentClasses() {
    new CustomFieldPrototypeImpl().run();
    new RemovedCustomFieldPrototypeImpl().run();
    new CustomFieldDefaultsImpl().run();
    new UserProjectCustomFieldImpl().run();
    new FieldBundleImpl().run();
    new StatesBundleImpl().run();
    new OwnedFieldBundleImpl().run();
    new UsersBundleImpl().run();
    new EnumFieldsBundleImpl().run();
    new FieldImpl().run();
    new StateImpl().run();
  }

  /**
   * Needs the modelMetaData bean already set; first links ProjectCustomField to
   * CustomFieldPrototype, an undirected association with end "prototype" (0..1) and the reverse
   * end "instances" (0..n).
   */
  public static void registerBeans() {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("ProjectCustomField", "CustomFieldPrototype", AssociationType.Undirected, "prototype", AssociationEndCardinality._0_1, false, false, false, false, "instances", AssociationEndCardinality._0_n, false, false, false, false);
    ServiceLocator.setBean("prefixTrees", new PrefixTrees());
    // Each call names the type and publishes it under the bean name; the "[1]" suffixes are part
    // of the names as given.
    register(FLOAT, "float", "floatFieldType");
    register(INTEGER, "integer", "integerFieldType");
    register(STATE, "state[1]", "stateFieldType");
    register(USER, "user[1]", "userFieldType");
    register(READ_ONLY, "readOnly", "readOnlyFieldType");
    register(ENUM, "enum[1]", "enumFieldType");
    // The assignee field is built on the USER singleton, so it shares the type registered as
    // userFieldType.
    ServiceLocator.setBean("issueAssignee", new IssueAssigneeSuppliedField(USER));
    CustomFieldConverters converters = new CustomFieldConverters();
    // One converter per direction between the two number types: the same pair is passed in swapped
    // order.
    converters.getConverters().add(new NumberFieldConverter(FLOAT, INTEGER));
    converters.getConverters().add(new NumberFieldConverter(INTEGER, FLOAT));
    ServiceLocator.setBean("customFieldConverters", converters);
    ServiceLocator.setBean("customFieldReplaceHandlers", new CustomFieldCloneHandlers());
    // The adapter is created and not kept; its onAfterInit runs install once bean initialization
    // is over, so install sees the beans set here and by the other setups.
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        install();
      }
    };
  }

  /**
   * The prototype editor, the state bundles, the custom fields list and a project's fields tab
   * (/ProjectCustomFieldList?project=<id>) in the admin layout; the bundle editors and the wizard's
   * state-bundle step by their template names (e.g. /EnumContent?bundle=<id>); the field types'
   * defaults renderer.
   */
  public static void registerPages() {
    BaseApplication.registerController("CustomFieldPrototypeMaster", new CustomFieldPrototypeMaster_RootHtmlTemplateController());
    BaseApplication.registerController("StatesBundles", new StatesBundles_RootHtmlTemplateController());
    // Both list pages go through AdminPage, which builds the admin layout and checks permission;
    // the subclasses only say which component to nest.
    BaseApplication.registerController("CustomFieldsList", new AdminPage("CustomFieldsList") {
      protected TemplateComponent createComponent(TemplateActionController controller, LayoutComponent layout) {
        return new CustomFieldsList_HtmlTemplateComponent(controller, layout, getTemplateName(), null);
      }
    });
    BaseApplication.registerController("ProjectCustomFieldList", new AdminPage("ProjectCustomFieldList") {
      protected TemplateComponent createComponent(TemplateActionController controller, LayoutComponent layout) {
        return new ProjectCustomFieldList_HtmlTemplateComponent(controller, layout, getTemplateName(), null);
      }
    });
    // Registered under DEFAULTS_RENDERER, the name register sets on every type, so the types'
    // defaults editor resolves to this component.
    BaseApplication.registerTemplateComponent(DEFAULTS_RENDERER, DefaultValuesEditor_HtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("EnumContent", EnumContent_HtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("UserBundleContent", UserBundleContent_HtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("OwnedFieldBundleValues", OwnedFieldBundleValues_HtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("SelectStateBundleStepContainer", SelectStateBundleStepContainer_HtmlTemplateComponent.class);
  }

  /**
   * Name and renderer are set before the type reaches the prototype registry and the bean, so both
   * see the type fully set.
   */
  static void register(CustomFieldType type, String name, String bean) {
    type.setName(name);
    type.setDefaultsRenderer(DEFAULTS_RENDERER);
    AbstractCustomFieldPrototypeImpl.registerType(type);
    ServiceLocator.setBean(bean, type);
  }

  /**
   * Registers the Issue links of the entity-valued prototypes and puts every type's keywords into
   * the trees.
   */
  private static void install() {
    // The stored prototypes are queried, so both loops run in one transaction; the second loop
    // runs even when no prototype exists.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity prototype : QueryOperations.queryGetAll("CustomFieldPrototype")) {
          // Resolves the prototype's type through its persistent class; a null type is skipped,
          // and only types whose value class is Entity get an association registered for the
          // prototype.
          CustomFieldType type = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
          if (type != null && type.getValueClass() == Entity.class) {
            type.registerAssociation(prototype);
          }
        }
        // Then each of the six types in TYPES installs itself.
        for (CustomFieldType type : TYPES) {
          type.install();
        }
      }
    });
  }

  /**
   * The predefined fields of a fresh install, attached to new projects: "State", from the bundle
   * "States", "Submitted" by default; "Assignee", "Unassigned" when empty.
   */
  public static void createInitialData() {
    // Runs in the caller's transaction (InitialData.fill): the bundle is created first, then the
    // six states, each linked to it on creation.
    Entity states = StatesBundleImpl.constructor("States");
    for (String[] state : STATES) {
      StateImpl.constructor(state[0], Boolean.parseBoolean(state[1]), states);
    }
    // createPrototype returns the defaults entity, not the prototype, so the bundle and the
    // default value below hang on the defaults.
    Entity stateDefaults = createPrototype("State", STATE, "No state", false);
    DirectedAssociationSemantics.setToOne(stateDefaults, "bundle", states);
    // The first state in the bundle's own sorted order becomes the single default value; no state
    // is looked up by name.
    DirectedAssociationSemantics.createToMany(stateDefaults, "defaultValues", QueryOperations.getFirst(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(states, "StatesBundle")).getSorted(states)));
    // Assignee gets no bundle and no default value; unlike State it may be empty.
    createPrototype(IssueAssigneeSuppliedField.NAME, USER, "Unassigned", true);
  }

  /**
   * Builds a prototype that is auto-attached and visible by default, plus its defaults entity,
   * aggregated one-to-one under "defaults" with the back end "prototype"; returns the defaults so
   * the caller can add to them.
   */
  private static Entity createPrototype(String name, CustomFieldType type, String emptyFieldText, boolean canBeEmpty) {
    Entity prototype = CustomFieldPrototypeImpl.constructor(name, type);
    PrimitiveAssociationSemantics.set(prototype, "autoAttached", true, Boolean.class);
    PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", true, Boolean.class);
    Entity defaults = CustomFieldDefaultsImpl.constructor();
    PrimitiveAssociationSemantics.set(defaults, "emptyFieldText", emptyFieldText, String.class);
    PrimitiveAssociationSemantics.set(defaults, "canBeEmpty", canBeEmpty, Boolean.class);
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    return defaults;
  }

  /**
   * A page of the admin layout showing a component with the page's query parameters, for users who
   * may update the project it names (some project when it names none).
   */
  abstract static class AdminPage extends RootTemplateController {
    AdminPage(String templateName) {
      super(templateName);
    }

    protected abstract TemplateComponent createComponent(TemplateActionController controller, LayoutComponent layout);

    /**
     * A new TemplateActionController per call; each createTemplateComponent builds a fresh layout,
     * component and parameter map.
     */
    public ActionController createAction(String idParameterValue, String windowId) {
      return new TemplateActionController(getTemplateName(), windowId, this) {
        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
          // One map shared by layout and component: the component fills it, and the permission
          // check below reads "project" from it, so the filling must come first.
          Map<String, Object> templateParameters = new HashMap<String, Object>();
          LayoutComponent layout = new SmartAdmin_LayoutComponent(this, templateParameters);
          // Layout and component each take their own template name as reference, and the builder
          // context is told both names before the component is created.
          layout.setRefName(layout.getTemplateName());
          builderContext.setCurrentLayoutName(layout.getTemplateName());
          builderContext.setCurrentTemplateName(getTemplateName());
          TemplateComponent component = createComponent(this, layout);
          layout.setNestedTemplateComponent(component);
          component.setRefName(getTemplateName());
          component.fillTemplateParameters(templateParameters, builderContext);
          // No current user means no access; with one, UPDATE_PROJECT is checked against the
          // "project" parameter, which may be null.
          Entity user = CurrentUserResidence.getResident();
          boolean allowed = !(EntityOperations.equals(user, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.UPDATE_PROJECT.get(), (Entity) templateParameters.get("project"), user);
          // The layout, with the component nested, is the page to render; null is returned when
          // the check fails.
          return (allowed ?
            layout :
            null
          );
        }
      };
    }
  }
}
