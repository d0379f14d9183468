// Stand-in for the entity store's link writes (links registered as undirected keep their opposite end in step).
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity source, String link, Entity target) {
    if (source == null) {
      return;
    }
    TransientEntityImpl s = TransientEntityImpl.of(source);
    ModelMetaDataImpl.End end = learn(s, link, target, AssociationEndCardinality._0_1);
    for (Entity old : s.getLinks(link)) {
      unlinkOpposite(end, old, source);
    }
    s.clearLinks(link);
    if (target != null) {
      s.addLink(link, target);
      linkOpposite(end, target, source);
    }
  }

  public static void createToMany(Entity source, String link, Entity target) {
    if (source == null || target == null) {
      return;
    }
    TransientEntityImpl s = TransientEntityImpl.of(source);
    ModelMetaDataImpl.End end = learn(s, link, target, AssociationEndCardinality._0_n);
    s.addLink(link, target);
    linkOpposite(end, target, source);
  }

  public static void removeToMany(Entity source, String link, Entity target) {
    if (source == null || target == null) {
      return;
    }
    TransientEntityImpl.of(source).removeLink(link, target);
    unlinkOpposite(TransientEntityImpl.of(source).getStore().getModelMetaData().getEnd(source.getType(), link), target, source);
  }

  public static void clearToMany(Entity source, String link) {
    if (source == null) {
      return;
    }
    TransientEntityImpl s = TransientEntityImpl.of(source);
    ModelMetaDataImpl.End end = s.getStore().getModelMetaData().getEnd(source.getType(), link);
    for (Entity old : s.getLinks(link)) {
      unlinkOpposite(end, old, source);
    }
    s.clearLinks(link);
  }

  private static ModelMetaDataImpl.End learn(TransientEntityImpl source, String link, Entity target, AssociationEndCardinality cardinality) {
    ModelMetaDataImpl model = source.getStore().getModelMetaData();
    if (target != null) {
      model.learn(source.getType(), link, target.getType(), cardinality, AssociationType.Directed, null, false, false);
    }
    return model.getEnd(source.getType(), link);
  }

  private static void linkOpposite(ModelMetaDataImpl.End end, Entity target, Entity source) {
    if (end != null && end.getKind() == AssociationType.Undirected && end.getOpposite() != null) {
      TransientEntityImpl t = TransientEntityImpl.of(target);
      ModelMetaDataImpl.End opposite = t.getStore().getModelMetaData().getEnd(target.getType(), end.getOpposite());
      if (opposite != null && opposite.getCardinality() == AssociationEndCardinality._0_1) {
        t.clearLinks(end.getOpposite());
      }
      t.addLink(end.getOpposite(), source);
    }
  }

  private static void unlinkOpposite(ModelMetaDataImpl.End end, Entity target, Entity source) {
    if (end != null && end.getKind() == AssociationType.Undirected && end.getOpposite() != null) {
      TransientEntityImpl.of(target).removeLink(end.getOpposite(), source);
    }
  }
}
