/*
 * Supplies the user lists and labels of user pickers. all loads every user sorted by login and
 * keeps those whose login, full name or e-mail matches the prefix, materialized as a list.
 * RenderStyle turns one user into the text a picker shows.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "userFilterService": the users offered by user pickers.
 */
public class UserFilterService {
  public UserFilterService() {
  }

  /**
   * The users whose login, full name or e-mail starts with the prefix (ignoring case), by login.
   */
  public Iterable<Entity> all(String prefix) {
    // A null prefix throws here; an empty prefix matches every user, since every string starts
    // with "".
    final String lowerCase = prefix.toLowerCase(Locale.ROOT);
    return Sequence.fromIterable(QueryOperations.query(null, "User", new SortByProperty(null, "login", true))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity user) {
        for (String property : new String[]{"login", "fullName", "email"}) {
          // A missing property reads as "", so it matches only an empty prefix; the first matching
          // property ends the check.
          if (PrimitiveAssociationSemantics.get(user, property, String.class, "").toLowerCase(Locale.ROOT).startsWith(lowerCase)) {
            return true;
          }
        }
        return false;
      }
    }).toListSequence();
  }

  public enum RenderStyle {
    VISIBLE_NAME_LOGIN_EMAIL() {
      /**
       * E.g. "Jane Doe (jane, jane@example.com)"; the name, login and e-mail each once when there.
       */
      public String render(Entity user) {
        String login = PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
        String name = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
        String email = PrimitiveAssociationSemantics.get(user, "email", String.class, "");
        List<String> details = new ArrayList<String>();
        // When the visible name equals the login, the login is not repeated: name "jane", login
        // "jane" and no e-mail give just "jane".
        if (!(name.equals(login))) {
          details.add(login);
        }
        // An absent e-mail reads as "" and is left out of the parentheses.
        if (email.length() > 0) {
          details.add(email);
        }
        return (details.isEmpty() ?
          name :
          name + " (" + IterableUtils.join(details, ", ") + ")"
        );
      }
    };

    public abstract String render(Entity user);
  }
}
