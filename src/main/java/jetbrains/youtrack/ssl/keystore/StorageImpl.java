package jetbrains.youtrack.ssl.keystore;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Persistent class of "Storage", a key storage: a Java KeyStore (PKCS12, blob "content", opened
 * with property "password", which also protects its keys) holding private keys with their
 * certificates or, when property "trusted" is set, trusted certificates; property name; link
 * entries (aggregation, back link "storage") of "StorageEntry" entities named by their alias.
 */
public class StorageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Storage";

  public StorageImpl() {
    requireProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * What an entry of the storage is called.
   */
  public String entryDisplayName(Entity entity) {
    return (isTrusted(entity) ?
      "Certificate" :
      "Key"
    );
  }

  public boolean isTrusted(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "trusted", Boolean.class, false);
  }

  public char[] getPassword(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "password", String.class, "").toCharArray();
  }

  /**
   * The stored KeyStore; an empty one while nothing is stored.
   */
  public KeyStore getKeyStore(Entity entity) {
    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(PrimitiveAssociationSemantics.getBlob(entity, "content"), getPassword(entity));
      return keyStore;
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException("Key storage " + PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " can't be read.", e);
    }
  }

  /**
   * Renames the entry and its alias in the KeyStore. Aliases are compared ignoring case, as the
   * KeyStore does.
   */
  public void renameEntry(Entity entry, String name, Entity entity) {
    String oldName = PrimitiveAssociationSemantics.get(entry, "name", String.class, null);
    if (StringUtils.isBlank(name)) {
      throw new LogicException(entryDisplayName(entity) + " alias is required.");
    }
    if (name.equals(oldName)) {
      return;
    }
    for (Entity other : AssociationSemantics.getToMany(entity, "entries")) {
      if (!(EntityOperations.equals(other, entry)) && name.equalsIgnoreCase(PrimitiveAssociationSemantics.get(other, "name", String.class, null))) {
        throw new LogicException(entryDisplayName(entity) + " alias " + name + " is already used.");
      }
    }
    KeyStore keyStore = getKeyStore(entity);
    try {
      if (keyStore.containsAlias(oldName)) {
        // Trusted certificates carry no password.
        KeyStore.ProtectionParameter protection = (keyStore.isCertificateEntry(oldName) ?
          null :
          new KeyStore.PasswordProtection(getPassword(entity))
        );
        KeyStore.Entry content = keyStore.getEntry(oldName, protection);
        keyStore.deleteEntry(oldName);
        keyStore.setEntry(name, content, protection);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, getPassword(entity));
        PrimitiveAssociationSemantics.setBlob(entity, "content", new ByteArrayInputStream(out.toByteArray()));
      }
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException("Entry " + oldName + " can't be renamed.", e);
    }
    PrimitiveAssociationSemantics.set(entry, "name", name, String.class);
  }
}
