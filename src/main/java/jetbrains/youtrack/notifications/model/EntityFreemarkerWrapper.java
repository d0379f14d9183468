/*
 * Lets FreeMarker templates navigate entities by key and leaves every other object to the default
 * wrapping. A key is resolved in a fixed order: primitive property, then blob text, then an
 * association end from the model metadata. A key matching none of these returns null, which
 * templates see as undefined.
 */
package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import freemarker.template.AdapterTemplateModel;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Bean "entityFreemarkerWrapper": shows an entity to templates as a hash of its properties, blobs
 * (as text) and links (a to-many link as a sequence), e.g. ${issue.project.name}.
 */
public class EntityFreemarkerWrapper extends DefaultObjectWrapper {
  public EntityFreemarkerWrapper() {
    // Pins the FreeMarker behaviour level the wrapping follows.
    super(Configuration.VERSION_2_3_34);
  }

  public TemplateModel wrap(Object object) throws TemplateModelException {
    return (object instanceof Entity ?
      new EntityFreemarkerWrapper.EntityModel((Entity) object) :
      super.wrap(object)
    );
  }

  private class EntityModel implements TemplateHashModel, AdapterTemplateModel {
    private final Entity entity;

    private EntityModel(Entity entity) {
      this.entity = entity;
    }

    public TemplateModel get(String key) throws TemplateModelException {
      Object property = PrimitiveAssociationSemantics.get(entity, key, null);
      if (property != null) {
        // wrap is this class's own, so an entity reached through a value is itself wrapped as a
        // hash.
        return wrap(property);
      }
      String blob = PrimitiveAssociationSemantics.getBlobAsString(entity, key);
      if (blob != null) {
        return wrap(blob);
      }
      // The end is looked up by the entity's type; null here means the key is neither a field nor
      // a link.
      ModelMetaDataImpl.End end = ((ModelMetaDataImpl) ServiceLocator.getBean("modelMetaData")).getEnd(entity.getType(), key);
      if (end == null) {
        return null;
      }
      // A to-many link is copied into a list before wrapping, so templates can size and iterate
      // it; each element is wrapped again as an entity.
      return (end.getCardinality() == AssociationEndCardinality._0_n ?
        wrap(Sequence.fromIterable(AssociationSemantics.getToMany(entity, key)).toListSequence()) :
        wrap(AssociationSemantics.getToOne(entity, key))
      );
    }

    /**
     * Always false, so a wrapped entity never counts as empty in a template.
     */
    public boolean isEmpty() {
      return false;
    }

    /**
     * Unwrapping returns the raw entity whatever the hint.
     */
    public Object getAdaptedObject(Class<?> hint) {
      return entity;
    }
  }
}
