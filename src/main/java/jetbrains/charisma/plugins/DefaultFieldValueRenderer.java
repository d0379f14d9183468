package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Renders a field value as text: a user by visible name (by login for PRIMITIVE), another entity by
 * name, anything else by toString; the values of a multi-value field joined by ", ". No value shows
 * the null-value text, except in PRIMITIVE, which gives "".
 */
public class DefaultFieldValueRenderer<T> {
  private final String nullValueText;
  private final boolean multiValue;

  public DefaultFieldValueRenderer(String nullValueText, boolean multiValue) {
    this.nullValueText = nullValueText;
    this.multiValue = multiValue;
  }

  public String getPresentation(T value, DetalizationLevel level) {
    List<String> texts = new ArrayList<String>();
    if (multiValue && value instanceof Iterable) {
      for (Object element : (Iterable<?>) value) {
        texts.add(render(element, level));
      }
    } else if (value != null) {
      texts.add(render(value, level));
    }
    if (texts.isEmpty()) {
      return (level == DetalizationLevel.PRIMITIVE || nullValueText == null ? "" : nullValueText);
    }
    return StringUtils.join(texts, ", ");
  }

  private static String render(Object value, DetalizationLevel level) {
    if (!(value instanceof Entity)) {
      return String.valueOf(value);
    }
    Entity entity = (Entity) value;
    if (DnqUtils._instanceOf(entity, "User")) {
      return (level == DetalizationLevel.PRIMITIVE ?
        PrimitiveAssociationSemantics.get(entity, "login", String.class, null) :
        ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getVisibleName(entity)
      );
    }
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }
}
