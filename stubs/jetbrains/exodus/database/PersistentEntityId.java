// Stand-in for the entity store's persistent entity id (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public class PersistentEntityId implements EntityId {
  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public void toString(StringBuilder builder) {
    builder.append(typeId).append('-').append(localId);
  }

  public String toString() {
    return typeId + "-" + localId;
  }

  public static PersistentEntityId fromString(String s) {
    int dash = s == null ? -1 : s.indexOf('-');
    try {
      return dash <= 0 ? null : new PersistentEntityId(Integer.parseInt(s.substring(0, dash)), Long.parseLong(s.substring(dash + 1)));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public int compareTo(EntityId o) {
    return typeId != o.getTypeId() ? Integer.compare(typeId, o.getTypeId()) : Long.compare(localId, o.getLocalId());
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  public int hashCode() {
    return typeId * 31 + Long.hashCode(localId);
  }
}
