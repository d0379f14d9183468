/*
 * Finds the user by login and refuses unknown users, a missing password, the guest and banned
 * users; otherwise it compares the given password with the stored value. hash builds the stored
 * form for a new password. matches tells the two stored formats apart by the presence of a colon,
 * and both paths end in one comparison of hex strings.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "authenticationManager": checks a login and password against the User entities, whose
 * "password" property holds a random salt and the PBKDF2 hash of the password with it, as
 * "salt:hash" in hex (the plain SHA-256 hash of stores written before is still accepted).
 */
public class DatabaseAuthenticationManager implements IAuthenticationManager {
  /**
   * The PBKDF2 round count is not saved with each hash, so changing it stops hashes already stored
   * from matching.
   */
  private static final int ITERATIONS = 100000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final HexFormat HEX = HexFormat.of();

  public DatabaseAuthenticationManager() {
  }

  public Entity authorize(LoginContext context) {
    Entity user = UserImpl.findByLogin(context.getLogin());
    if (EntityOperations.equals(user, null) || context.getPassword() == null) {
      return null;
    }
    UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // The guest and banned users can't log in.
    if (userImpl.isGuest(user) || userImpl.isBanned(user)) {
      return null;
    }
    return (matches(context.getPassword(), PrimitiveAssociationSemantics.get(user, "password", String.class, null)) ?
      user :
      null
    );
  }

  /**
   * Example: 16 salt bytes give 32 hex characters, then the colon, then 64 hex characters for the
   * 256-bit key, 97 characters in all. Each call draws a new salt, so the same password hashes
   * differently each time.
   */
  public static String hash(String password) {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    return HEX.formatHex(salt) + ":" + HEX.formatHex(pbkdf2(password, salt));
  }

  private static boolean matches(String password, String stored) {
    if (stored == null) {
      return false;
    }
    // A value without a colon is a bare SHA-256 hex digest: colon is -1, so substring(colon + 1)
    // is the whole string. With a colon, the hex before it is the salt and the hex after it is the
    // expected key.
    int colon = stored.indexOf(':');
    try {
      byte[] expected = (colon < 0 ?
        MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)) :
        pbkdf2(password, HEX.parseHex(stored, 0, colon))
      );
      // Both sides are compared as hex text, so a stored hash must be lowercase, as HexFormat.of()
      // writes it.
      return MessageDigest.isEqual(HEX.formatHex(expected).getBytes(StandardCharsets.UTF_8), stored.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      // A missing algorithm is a setup error rather than a failed login, so it is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }

  private static byte[] pbkdf2(String password, byte[] salt) {
    try {
      // Derives a 256-bit key with HMAC-SHA256 over ITERATIONS rounds; getEncoded returns its 32
      // bytes.
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
