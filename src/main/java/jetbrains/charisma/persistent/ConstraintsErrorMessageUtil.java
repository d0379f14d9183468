/*
 * Builds the message shown when a user-role assignment blocks a deletion. It uses the group
 * wording when the assignment has no user.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;

public class ConstraintsErrorMessageUtil {
  public ConstraintsErrorMessageUtil() {
  }

  /**
   * "Role Developer is granted to user jane" (or "to group Testers"): why the role can't be
   * deleted.
   */
  public static String createReportAboutUserRole(Entity userRole) {
    Entity user = AssociationSemantics.getToOne(userRole, "user");
    // The last argument is the fallback text, so a role without a name reads "<no role>".
    String role = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userRole, "role"), "name", String.class, "<no role>");
    // An assignment without a user link is read as a group grant, and a group without a name reads
    // "All Users".
    return (EntityOperations.equals(user, null) ?
      "Role " + role + " is granted to group " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userRole, "userGroup"), "name", String.class, "All Users") :
      "Role " + role + " is granted to user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")
    );
  }
}
