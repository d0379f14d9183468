// Stand-in for the entity store's Entity interface (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface Entity {
  EntityId getId();

  String getType();

  int getVersion();

  void markAsTemporary();

  String toIdString();
}
