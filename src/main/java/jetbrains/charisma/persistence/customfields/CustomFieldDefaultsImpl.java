/*
 * Keeps what a prototype gives its new project fields: apply copies the set defaults onto a
 * project field, and getPresentation renders them as HTML lines. The class instance registers
 * itself under the entity type name in run. constructor looks that instance up to create entities,
 * so run must have happened first.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;

/**
 * Persistent class of "CustomFieldDefaults", what a prototype's new project fields start with:
 * properties canBeEmpty and emptyFieldText; links bundle and defaultValues; back link prototype.
 */
public class CustomFieldDefaultsImpl extends BasePersistentClassImpl {
  /**
   * The entity type name under which run registers this instance and constructor finds it again.
   */
  private static String __ENTITY_TYPE__ = "CustomFieldDefaults";

  public CustomFieldDefaultsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return DnqUtils.<CustomFieldDefaultsImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
  }

  /**
   * Gives the project field what the defaults set; what they leave unset stays as it is.
   */
  public void apply(Entity projectField, Entity defaults) {
    // An unset canBeEmpty reads as true, so apply always writes it; defaults that never set it
    // leave the field allowed to be empty.
    PrimitiveAssociationSemantics.set(projectField, "canBeEmpty", PrimitiveAssociationSemantics.get(defaults, "canBeEmpty", Boolean.class, true), Boolean.class);
    String emptyFieldText = PrimitiveAssociationSemantics.get(defaults, "emptyFieldText", String.class, null);
    if (emptyFieldText != null) {
      // Only text that is set replaces the field's own, e.g. the "No State" its constructor gave a
      // field of prototype State.
      PrimitiveAssociationSemantics.set(projectField, "nullValueText", emptyFieldText, String.class);
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null))) {
      DirectedAssociationSemantics.setToOne(projectField, "bundle", AssociationSemantics.getToOne(defaults, "bundle"));
    }
    // Each default value is added to those the field already has; none is removed.
    for (Entity value : AssociationSemantics.getToMany(defaults, "defaultValues")) {
      DirectedAssociationSemantics.createToMany(projectField, "defaultValues", value);
    }
  }

  /**
   * HTML, one line per default, e.g. "bundle: <b>States</b><br/>empty text: <b>No state</b>".
   */
  public String getPresentation(Entity defaults) {
    // Lines come in the order bundle, empty text, emptiness, default values. Only the emptiness
    // line is always present, so defaults with nothing set render as just "can be empty".
    List<String> lines = new ArrayList<String>();
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null))) {
      lines.add("bundle: <b>" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null)) + "</b>");
    }
    if (PrimitiveAssociationSemantics.get(defaults, "emptyFieldText", String.class, null) != null) {
      lines.add("empty text: <b>" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(defaults, "emptyFieldText", String.class, null)) + "</b>");
    }
    lines.add((PrimitiveAssociationSemantics.get(defaults, "canBeEmpty", Boolean.class, true) ?
      "can be empty" :
      "cannot be empty"
    ));
    List<String> values = new ArrayList<String>();
    for (Entity value : AssociationSemantics.getToMany(defaults, "defaultValues")) {
      // Each name is escaped on its own before joining, so the ", " separators are left as they
      // are.
      values.add(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(value, "name", String.class, null)));
    }
    if (!(values.isEmpty())) {
      lines.add("default: <b>" + StringUtils.join(values, ", ") + "</b>");
    }
    return StringUtils.join(lines, "<br/>");
  }
}
