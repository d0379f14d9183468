// Stand-in for the entity store's base of persistent classes (one registered instance per entity type).
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePersistentClassImpl implements Runnable {
  final Set<String> required = new LinkedHashSet<String>();
  final Set<String> unique = new LinkedHashSet<String>();

  public BasePersistentClassImpl() {
  }

  // Registers this instance under the type named by its class (FooImpl -> "Foo"); subclasses register their own type.
  public void run() {
    DnqUtils.setPersistentClassInstance(DnqUtils.typeOfClass(getClass()), this);
  }

  protected Entity _constructor(String _entityType_) {
    return TransientSessionImpl.required(PersistentEntityStoreImpl.getCurrent()).newEntity(_entityType_);
  }

  // Properties that must be set (not null, not "") when an entity of this class is flushed; call from the constructor.
  protected void requireProperties(String... names) {
    required.addAll(Arrays.asList(names));
  }

  // Properties whose value no two entities of the type may share; call from the constructor.
  protected void uniqueProperties(String... names) {
    unique.addAll(Arrays.asList(names));
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }

  public boolean isPropertyRequired(String name, Entity entity) {
    return required.contains(name);
  }

  public void destructor(Entity entity) {
  }

  public void executeBeforeFlushTrigger(Entity entity) {
  }
}
