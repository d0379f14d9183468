/*
 * Builds TLS contexts from the key storages kept in the database. createSSLContext takes an
 * optional key entry and copies that single private key with its chain into a fresh in-memory
 * PKCS12 store for the key managers. It pairs those with trust managers that getTrustManagers
 * builds from every storage marked trusted. Key store and provider failures are rethrown as
 * IllegalStateException.
 */
package jetbrains.youtrack.ssl.core;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

public class SSLContextFactory {
  public SSLContextFactory() {
  }

  /**
   * A TLS context presenting the key of sslKey (an entry of a key storage; none when null) and
   * trusting the certificates of the trusted storages, else, when they hold none, the JVM's.
   */
  public static SSLContext createSSLContext(Entity sslKey) {
    if (sslKey == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no key is presented; null trust managers, which getTrustManagers
        // returns when no trusted certificate exists, make SSLContext fall back to the JVM's
        // default trust.
        context.init(null, getTrustManagers(), null);
        return context;
      } catch (GeneralSecurityException | IOException e) {
        throw new IllegalStateException("No SSL context.", e);
      }
    }
    Entity storage = AssociationSemantics.getToOne(sslKey, "storage");
    StorageImpl storageClass = DnqUtils.getPersistentClassInstance(storage, "Storage");
    String alias = PrimitiveAssociationSemantics.get(sslKey, "name", String.class, null);
    try {
      KeyStore source = storageClass.getKeyStore(storage);
      char[] password = storageClass.getPassword(storage);
      // The storage password opens both the store and the key; getKey gives null when the alias is
      // absent or names an entry without a key.
      Key key = source.getKey(alias, password);
      if (key == null) {
        throw new IllegalStateException("Key storage " + PrimitiveAssociationSemantics.get(storage, "name", String.class, null) + " has no key " + alias + ".");
      }
      // Only the chosen entry is copied, so the key manager can offer no other key of the storage;
      // the copy is protected by the same password, which the key manager init then uses.
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(null, null);
      keys.setKeyEntry(alias, key, password, source.getCertificateChain(alias));
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException("No SSL context for key " + alias + ".", e);
    }
  }

  private static TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    for (Entity storage : QueryOperations.query(null, "Storage", new PropertyEqual("trusted", true))) {
      KeyStore certificates = ((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).getKeyStore(storage);
      for (String alias : Collections.list(certificates.aliases())) {
        if (certificates.isCertificateEntry(alias)) {
          // Aliases are prefixed with the storage id so that equal aliases in two storages don't
          // overwrite each other; private key entries are skipped.
          trusted.setCertificateEntry(storage.toIdString() + "/" + alias, certificates.getCertificate(alias));
        }
      }
    }
    if (trusted.size() == 0) {
      return null;
    }
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trusted);
    return trustManagers.getTrustManagers();
  }
}
