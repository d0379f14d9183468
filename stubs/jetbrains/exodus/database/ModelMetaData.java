// Stand-in for the entity store's model metadata (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface ModelMetaData {
  void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type, String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceParent, boolean sourceChild, boolean sourceCascadeDelete, boolean sourceClearOnDelete, String targetName, AssociationEndCardinality targetCardinality, boolean targetParent, boolean targetChild, boolean targetCascadeDelete, boolean targetClearOnDelete);

  void removeAssociation(String entityName, String associationName);

  EntityMetaData getEntityMetaData(String typeName);
}
