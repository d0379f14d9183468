/*
 * Checks a login context and returns the authorized user, or null.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.database.Entity;

public interface IAuthenticationManager {
  Entity authorize(LoginContext context);
}
