// Stand-in for the entity store's model metadata: link ends registered at run time or learnt from writes, property names per type.
package jetbrains.exodus.query.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ModelMetaDataImpl implements ModelMetaData {
  private final Map<String, Map<String, End>> ends = new HashMap<String, Map<String, End>>();
  private final Map<String, Set<String>> properties = new HashMap<String, Set<String>>();

  public synchronized void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type, String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceParent, boolean sourceChild, boolean sourceCascadeDelete, boolean sourceClearOnDelete, String targetName, AssociationEndCardinality targetCardinality, boolean targetParent, boolean targetChild, boolean targetCascadeDelete, boolean targetClearOnDelete) {
    boolean twoEnded = type != AssociationType.Directed && targetName != null;
    put(sourceEntityName, new End(sourceName, targetEntityName, sourceCardinality, type, twoEnded ? targetName : null, type == AssociationType.Aggregation && sourceParent, type == AssociationType.Aggregation && sourceChild));
    if (twoEnded) {
      put(targetEntityName, new End(targetName, sourceEntityName, targetCardinality, type, sourceName, type == AssociationType.Aggregation && targetParent, type == AssociationType.Aggregation && targetChild));
    }
  }

  public synchronized void removeAssociation(String entityName, String associationName) {
    End end = ends.containsKey(entityName) ? ends.get(entityName).remove(associationName) : null;
    if (end != null && end.opposite != null && ends.containsKey(end.target)) {
      ends.get(end.target).remove(end.opposite);
    }
  }

  public synchronized boolean hasAssociation(String sourceEntityName, String targetEntityName, String associationName) {
    End end = ends.containsKey(sourceEntityName) ? ends.get(sourceEntityName).get(associationName) : null;
    return end != null && targetEntityName.equals(end.target);
  }

  public EntityMetaData getEntityMetaData(final String typeName) {
    return new EntityMetaData() {
      public String getType() {
        return typeName;
      }

      public AssociationEndMetaData getAssociationEndMetaData(String name) {
        return getEnd(typeName, name);
      }
    };
  }

  // Records a link written through the association semantics unless the link is already known.
  public synchronized void learn(String type, String name, String target, AssociationEndCardinality cardinality, AssociationType kind, String opposite, boolean parentEnd, boolean childEnd) {
    End end = getEnd(type, name);
    if (end == null || (end.kind == AssociationType.Directed && kind == AssociationType.Aggregation)) {
      put(type, new End(name, target, cardinality, kind, opposite, parentEnd, childEnd));
    }
  }

  public synchronized void learnProperty(String type, String name) {
    Set<String> names = properties.get(type);
    if (names == null) {
      properties.put(type, names = new LinkedHashSet<String>());
    }
    names.add(name);
  }

  // Property names written on the type or its super types.
  public synchronized Set<String> getPropertyNames(String type) {
    Set<String> result = new LinkedHashSet<String>();
    for (String t = type; t != null; t = DnqUtils.superType(t)) {
      if (properties.containsKey(t)) {
        result.addAll(properties.get(t));
      }
    }
    return result;
  }

  public synchronized End getEnd(String type, String name) {
    for (String t = type; t != null; t = DnqUtils.superType(t)) {
      if (ends.containsKey(t) && ends.get(t).containsKey(name)) {
        return ends.get(t).get(name);
      }
    }
    return null;
  }

  // Link ends of the type and its super types.
  public synchronized List<End> getEnds(String type) {
    List<End> result = new ArrayList<End>();
    for (String t = type; t != null; t = DnqUtils.superType(t)) {
      if (ends.containsKey(t)) {
        result.addAll(ends.get(t).values());
      }
    }
    return result;
  }

  private void put(String type, End end) {
    if (!ends.containsKey(type)) {
      ends.put(type, new LinkedHashMap<String, End>());
    }
    ends.get(type).put(end.name, end);
  }

  public synchronized List<Object> toJson() {
    List<Object> result = new ArrayList<Object>();
    for (Map.Entry<String, Map<String, End>> perType : ends.entrySet()) {
      for (End end : perType.getValue().values()) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", perType.getKey());
        json.put("name", end.name);
        json.put("target", end.target);
        json.put("cardinality", end.cardinality.name());
        json.put("kind", end.kind.name());
        json.put("opposite", end.opposite);
        json.put("parent", end.parentEnd);
        json.put("child", end.childEnd);
        result.add(json);
      }
    }
    return result;
  }

  public synchronized void fromJson(List<Object> list) {
    for (Object o : list) {
      Map<String, Object> json = (Map<String, Object>) o;
      put((String) json.get("type"), new End((String) json.get("name"), (String) json.get("target"), AssociationEndCardinality.valueOf((String) json.get("cardinality")), AssociationType.valueOf((String) json.get("kind")), (String) json.get("opposite"), Boolean.TRUE.equals(json.get("parent")), Boolean.TRUE.equals(json.get("child"))));
    }
  }

  public class End implements AssociationEndMetaData {
    private final String name;
    private final String target;
    private final AssociationEndCardinality cardinality;
    private final AssociationType kind;
    private final String opposite;
    private final boolean parentEnd;
    private final boolean childEnd;

    End(String name, String target, AssociationEndCardinality cardinality, AssociationType kind, String opposite, boolean parentEnd, boolean childEnd) {
      this.name = name;
      this.target = target;
      this.cardinality = cardinality == null ? AssociationEndCardinality._0_n : cardinality;
      this.kind = kind;
      this.opposite = opposite;
      this.parentEnd = parentEnd;
      this.childEnd = childEnd;
    }

    public String getName() {
      return name;
    }

    public AssociationType getKind() {
      return kind;
    }

    public String getOpposite() {
      return opposite;
    }

    // the link from a parent to its aggregated children
    public boolean isParentEnd() {
      return parentEnd;
    }

    // the link from a child to its parent
    public boolean isChildEnd() {
      return childEnd;
    }

    public AssociationEndCardinality getCardinality() {
      return cardinality;
    }

    public EntityMetaData getOppositeEntityMetaData() {
      return getEntityMetaData(target);
    }
  }
}
