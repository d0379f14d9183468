package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "authenticationManager": checks a login and password against the User entities, whose
 * "password" property holds the SHA-256 hash of the password.
 */
public class DatabaseAuthenticationManager implements IAuthenticationManager {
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
    return (hash(context.getPassword()).equals(PrimitiveAssociationSemantics.get(user, "password", String.class, null)) ?
      user :
      null
    );
  }

  public static String hash(String password) {
    try {
      StringBuilder result = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
        result.append(String.format("%02x", b));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
