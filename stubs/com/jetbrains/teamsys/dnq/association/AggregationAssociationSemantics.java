// Stand-in for the entity store's parent/child (aggregation) link writes; children are removed with their parent.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;

public class AggregationAssociationSemantics {
  // parent.childLink = child (replacing the previous child), child.parentLink = parent
  public static void setOneToOne(Entity parent, String childLink, String parentLink, Entity child) {
    if (parent == null) {
      if (child != null) {
        detach(child, parentLink, childLink);
      }
      return;
    }
    learn(parent, childLink, parentLink, child, AssociationEndCardinality._0_1);
    TransientEntityImpl p = TransientEntityImpl.of(parent);
    for (Entity old : p.getLinks(childLink)) {
      TransientEntityImpl.of(old).removeLink(parentLink, parent);
    }
    p.clearLinks(childLink);
    if (child != null) {
      detach(child, parentLink, childLink);
      p.addLink(childLink, child);
      TransientEntityImpl.of(child).addLink(parentLink, parent);
    }
  }

  // adds child to parent.childrenLink (moving it from its previous parent); a null parent only detaches the child
  public static void setManyToOne(Entity parent, String childrenLink, String parentLink, Entity child) {
    if (child == null) {
      return;
    }
    detach(child, parentLink, childrenLink);
    if (parent != null) {
      learn(parent, childrenLink, parentLink, child, AssociationEndCardinality._0_n);
      TransientEntityImpl.of(parent).addLink(childrenLink, child);
      TransientEntityImpl.of(child).addLink(parentLink, parent);
    }
  }

  public static void createOneToMany(Entity parent, String childrenLink, String parentLink, Entity child) {
    setManyToOne(parent, childrenLink, parentLink, child);
  }

  public static void removeOneToMany(Entity parent, String childrenLink, String parentLink, Entity child) {
    if (parent == null || child == null) {
      return;
    }
    TransientEntityImpl.of(parent).removeLink(childrenLink, child);
    TransientEntityImpl.of(child).removeLink(parentLink, parent);
  }

  private static void detach(Entity child, String parentLink, String childLink) {
    TransientEntityImpl c = TransientEntityImpl.of(child);
    for (Entity old : c.getLinks(parentLink)) {
      TransientEntityImpl.of(old).removeLink(childLink, child);
    }
    c.clearLinks(parentLink);
  }

  private static void learn(Entity parent, String childLink, String parentLink, Entity child, AssociationEndCardinality cardinality) {
    if (child == null) {
      return;
    }
    ModelMetaDataImpl model = TransientEntityImpl.of(parent).getStore().getModelMetaData();
    model.learn(parent.getType(), childLink, child.getType(), cardinality, AssociationType.Aggregation, parentLink, true, false);
    model.learn(child.getType(), parentLink, parent.getType(), AssociationEndCardinality._0_1, AssociationType.Aggregation, childLink, false, true);
  }
}
