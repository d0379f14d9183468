/*
 * Represents stored users: it finds one by login, keeps the "reporter" flag and a profile up to
 * date before each flush, names a user for display, builds a Gravatar link, answers permission
 * questions and sends direct notifications. Every permission question goes through
 * getPermissionData. That method gathers the user's own and group role entries, derives a handle
 * from them, and takes a PermissionData from the shared PermissionCache or builds a new one. run()
 * must be called before the cache is emptied on changes, because it registers this class and
 * starts the cache's listening. tryDelegatePermissions checks a grant against a map obtained from
 * getPermissionsMap.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

/**
 * Persistent class of "User": properties login, password (hash), email, fullName, jabberAccountName,
 * timeZone, banned, reporter; links userRoles (own UserRole entries), groups (UserGroup entities
 * whose "groupRoles" apply too, besides those of bean "allUsersGroup") and profile. Permissions are computed from the roles with
 * PermissionData.
 */
public class UserImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "User";
  public static final String GUEST_LOGIN = "guest";
  public static final String ROOT_LOGIN = "root";
  /**
   * A single cache is shared by every instance and call; it is emptied on changes only once run()
   * has called listen().
   */
  private static PermissionCache permissionCache = new PermissionCache();

  public UserImpl() {
    requireProperties("login");
    // Because login is unique, findByLogin can take the first match.
    uniqueProperties("login");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    // Empties the cache and subscribes it to changes of every entity type that permissions are
    // built from; until this runs, cached data is never dropped.
    permissionCache.listen();
  }

  public static Entity findByLogin(String login) {
    // A null login returns null without querying the store.
    return (login == null ?
      null :
      QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("login", login)))
    );
  }

  /**
   * Keeps the stored "reporter" flag, which user lists filter on, in line with the user's roles,
   * and gives a user without a profile (a "UserProfile") one.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    // Only users still present get the flag and the profile; a removed user is left as it is.
    if (!(EntityOperations.isRemoved(entity))) {
      PrimitiveAssociationSemantics.set(entity, "reporter", IsReporterUtil.calculateIsReporter(entity), Boolean.class);
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "profile"), null)) {
        // The new UserProfile is created through this class's _constructor with the profile's type
        // name.
        DirectedAssociationSemantics.setToOne(entity, "profile", _constructor("UserProfile"));
      }
    }
  }

  public DateTimeZone getTimeZone(Entity entity) {
    String id = PrimitiveAssociationSemantics.get(entity, "timeZone", String.class, null);
    // Without a stored zone, the application default from bean "applicationMetaData" is used, and
    // that is the server's zone when none is configured.
    if (id == null) {
      Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
      id = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).getDefaultTimeZoneId(amd);
    }
    try {
      return DateTimeZone.forID(id);
    } catch (IllegalArgumentException e) {
      return DateTimeZone.getDefault();
    }
  }

  public String getDisplayName(Entity entity) {
    return getVisibleName(entity);
  }

  public String getVisibleName(Entity entity) {
    String fullName = PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
    // A blank full name such as "  " counts as missing, so the login is shown instead, with "<no
    // user>" as the default when there is no login.
    return (fullName == null || fullName.trim().length() == 0 ?
      PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") :
      fullName
    );
  }

  /**
   * "Jane Doe (jane)", or just the login when the user has no full name.
   */
  public String getVisibleNameWithLogin(Entity entity) {
    String login = PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
    String visibleName = getVisibleName(entity);
    // Comparing with the login keeps a user without a full name from being shown as "jane (jane)".
    return (visibleName.equals(login) ?
      login :
      visibleName + " (" + login + ")"
    );
  }

  /**
   * The Gravatar picture of the user's e-mail (an identicon when there is none).
   */
  public String getAvatarUrl(int size, Entity entity) {
    // Falls back to the login when no e-mail is stored, so every user still gets a hash.
    String email = PrimitiveAssociationSemantics.get(entity, "email", String.class, PrimitiveAssociationSemantics.get(entity, "login", String.class, ""));
    try {
      StringBuilder hash = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8))) {
        // %02x keeps leading zeros, so each of the 16 bytes gives two hex digits and the hash is
        // 32 characters long.
        hash.append(String.format("%02x", b));
      }
      // d=identicon asks Gravatar for a generated pattern when no picture exists for the hash; s
      // is the size in pixels.
      return "https://www.gravatar.com/avatar/" + hash + "?d=identicon&s=" + size;
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must support MD5, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  public boolean isGuest(Entity entity) {
    // Matches by login only; a user without a login is not the guest.
    return GUEST_LOGIN.equals(PrimitiveAssociationSemantics.get(entity, "login", String.class, null));
  }

  public boolean isBanned(Entity entity) {
    // An unset flag reads as not banned.
    return PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, false);
  }

  /**
   * Whether the user holds the permission in the project; a null project asks whether the user
   * holds it anywhere.
   */
  public boolean hasPermission(Entity permission, Entity project, Entity entity) {
    if (EntityOperations.equals(project, null)) {
      // The two-argument form only asks whether the permission has a key in the map.
      return hasPermission(permission, entity);
    }
    // The map goes from permission to the projects where it is held; a missing entry means the
    // permission is not held anywhere.
    List<Entity> projects = getPermissionData(entity, true).getPermissionToProject().get(permission);
    return projects != null && projects.contains(project);
  }

  public boolean hasPermission(Entity permission, Entity entity) {
    // Holding the permission in any single project is enough, since only the key's presence is
    // tested.
    return getPermissionData(entity, true).getPermissionToProject().containsKey(permission);
  }

  public boolean hasAccessToCommands(Entity project, Entity entity) {
    // Either the public or the private update permission grants commands in the project.
    return hasPermission(PermissionImpl.UPDATE_ISSUE.get(), project, entity) || hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), project, entity);
  }

  /**
   * Projects where the user holds the permission, ordered by project name.
   */
  public List<Entity> getProjects(Entity permission, Entity entity) {
    List<Entity> projects = getPermissionData(entity, true).getPermissionToProject().get(permission);
    // Copies the list so callers can change it without altering the shared cached data; holding
    // nothing gives an empty list.
    return (projects == null ?
      new ArrayList<Entity>() :
      new ArrayList<Entity>(projects)
    );
  }

  /**
   * Each permission the user holds, with the projects where it's held; from the cache if asked.
   */
  public Map<Entity, Set<Entity>> getPermissionToProjectSafe(boolean cached, Entity entity) {
    Map<Entity, Set<Entity>> result = new HashMap<Entity, Set<Entity>>();
    for (Map.Entry<Entity, List<Entity>> entry : getPermissionData(entity, cached).getPermissionToProject().entrySet()) {
      // Each project list is copied into an insertion-ordered set, so the result is detached from
      // the cached data and keeps the list's order.
      result.put(entry.getKey(), new LinkedHashSet<Entity>(entry.getValue()));
    }
    return result;
  }

  /**
   * The user's PermissionData, to be passed to tryDelegatePermissions.
   */
  public Object getPermissionsMap(Entity entity) {
    // Typed as Object; tryDelegatePermissions casts it back to PermissionData, so passing anything
    // else fails with ClassCastException.
    return getPermissionData(entity, true);
  }

  /**
   * Refuses (LogicException) to hand on a permission in projects where the current user, whose
   * map is given, doesn't hold it. The target is the UserRole entry being changed or removed (no
   * projects then means all projects) or the user or group receiving a role (no projects then
   * means nothing more to check).
   */
  public static void tryDelegatePermissions(Object permissionsMap, Entity permission, Entity target, Iterable<Entity> projects) {
    // Gives the delegating user's projects for this permission; null means that user holds it
    // nowhere.
    List<Entity> held = ((PermissionData) permissionsMap).getPermissionToProject().get(permission);
    // The message names the permission by its title, or by its name when there is no title.
    String title = PrimitiveAssociationSemantics.get(permission, "title", String.class, PrimitiveAssociationSemantics.get(permission, "name", String.class, "<no permission>"));
    if (held == null) {
      throw new LogicException("You can't grant or revoke permission " + title + " because you don't have it.");
    }
    // Example: a changed UserRole entry with an empty project list checks every Project in the
    // store, while a role given to a user with an empty list checks nothing. A null target never
    // means all projects.
    boolean allProjects = !(EntityOperations.equals(target, null)) && "UserRole".equals(target.getType()) && QueryOperations.isEmpty(projects);
    for (Entity project : Sequence.fromIterable((allProjects ? QueryOperations.queryGetAll("Project") : projects))) {
      // The first project the delegating user lacks throws, so nothing further is checked.
      if (!(held.contains(project))) {
        throw new LogicException("You can't grant or revoke permission " + title + " in project " + PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>") + " because you don't have it there.");
      }
    }
  }

  public static Iterable<Entity> filterBanned(Iterable<Entity> users, final boolean banned) {
    return Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // An unset flag counts as false, so filterBanned(users, false) keeps users who never had
        // the flag set.
        return PrimitiveAssociationSemantics.get(it, "banned", Boolean.class, false) == banned;
      }
    });
  }

  public void instantUnconditionalNotify(String prefix, Entity from, NotificationHeader header, String subject, String emailBody, String jabberBody, Entity entity) {
    // With a null sender, the mail goes out with no From address or name.
    send((EntityOperations.equals(from, null) ? null : PrimitiveAssociationSemantics.get(from, "email", String.class, null)), (EntityOperations.equals(from, null) ? null : getVisibleName(from)), header, subject, emailBody, jabberBody, null, entity);
  }

  public void instantUnconditionalNotify(String prefix, String fromEmail, NotificationHeader header, String subject, String emailBody, String jabberBody, Map<String, String> emailHeaders, Entity entity) {
    // No sender name is passed here; the extra headers apply only to the mail.
    send(fromEmail, null, header, subject, emailBody, jabberBody, emailHeaders, entity);
  }

  /**
   * Sends right away, by e-mail and by Jabber where the user has an address, whatever the user's
   * notification settings.
   */
  private void send(String fromEmail, String fromName, NotificationHeader header, String subject, String emailBody, String jabberBody, Map<String, String> emailHeaders, Entity entity) {
    String email = PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
    // Mail is sent only when the user has an address and a mail body is given. Jabber is decided
    // separately below, so a user may get either message, both or neither.
    if (email != null && emailBody != null) {
      MailMessageBuilder mail = new MailMessageBuilder(new MailSendAdapter());
      mail.setService((MailingService) ServiceLocator.getBean("mailingService"));
      // An empty sender address leaves From unset on the builder.
      if (fromEmail != null && fromEmail.length() > 0) {
        mail.setFrom(fromEmail, fromName);
      }
      mail.addTo(email, getVisibleName(entity));
      mail.setSubject(subject);
      mail.setText(emailBody, true);
      // Every mail carries X-Charisma with the notification kind's value; any extra headers are
      // added after it.
      mail.addCustomHeader("X-Charisma", header.getValue());
      if (emailHeaders != null) {
        mail.addCustomHeaders(emailHeaders);
      }
      mail.send();
    }
    String jabber = PrimitiveAssociationSemantics.get(entity, "jabberAccountName", String.class, null);
    if (jabber != null && jabberBody != null) {
      JabberMessageBuilder message = new JabberMessageBuilder(new JabberSendAdapter());
      message.setService((JabberService) ServiceLocator.getBean("jabberService"));
      message.addTo(jabber, null);
      message.setText(jabberBody, false);
      message.send();
    }
  }

  /**
   * The permission snapshot built from the user's own UserRole entries and those of the user's
   * groups, cached by PermissionCache unless asked otherwise. A null user holds nothing.
   */
  private PermissionData getPermissionData(Entity entity, boolean cached) {
    // These sets are filled outside the build closure because the handle below is computed from
    // them before any cache lookup.
    final Set<Entity> userRoles = new HashSet<Entity>();
    final Set<Entity> roles = new HashSet<Entity>();
    final Set<Entity> groups = new HashSet<Entity>();
    final LongHashMap<Pair<Set<Entity>, Set<Entity>>> groupsData = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
    // A null user leaves every set empty, so it gets the handle for no role entries and no groups.
    if (!(EntityOperations.equals(entity, null))) {
      addRoles(AssociationSemantics.getToMany(entity, "userRoles"), userRoles, roles);
      for (Entity group : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "groups"))) {
        groups.add(group);
      }
      // Every user but the guest belongs to "All Users".
      if (!(isGuest(entity))) {
        groups.add((Entity) ServiceLocator.getBean("allUsersGroup"));
      }
      // Each group's role entries and roles are kept apart from the user's own, keyed by the
      // group's local id.
      for (Entity group : groups) {
        Set<Entity> groupUserRoles = new HashSet<Entity>();
        Set<Entity> groupRoles = new HashSet<Entity>();
        addRoles(AssociationSemantics.getToMany(group, "groupRoles"), groupUserRoles, groupRoles);
        groupsData.put(group.getId().getLocalId(), new Pair<Set<Entity>, Set<Entity>>(groupUserRoles, groupRoles));
      }
    }
    // This is the cache key. It is made only from the role entries and groups, so the user entity
    // itself is not part of it.
    final String handle = PermissionData.createHandle(userRoles, groups);
    _FunctionTypes._return_P0_E0<PermissionData> build = new _FunctionTypes._return_P0_E0<PermissionData>() {
      public PermissionData invoke() {
        // Projects and project custom fields are read only when data is built: on a cache miss,
        // when the session has uncommitted source changes, or when cached is false.
        List<Entity> projects = Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence();
        // Sorts by name, with a missing name treated as "". Because compareTo is case-sensitive,
        // "Zeta" sorts before "alpha".
        Collections.sort(projects, new Comparator<Entity>() {
          public int compare(Entity a, Entity b) {
            return PrimitiveAssociationSemantics.get(a, "name", String.class, "").compareTo(PrimitiveAssociationSemantics.get(b, "name", String.class, ""));
          }
        });
        List<Entity> projectCustomFields = Sequence.fromIterable(QueryOperations.queryGetAll("ProjectCustomField")).toListSequence();
        return new PermissionData(userRoles, roles, groups, groupsData, projectCustomFields, projects, handle);
      }
    };
    // cached=false bypasses the cache entirely, neither reading it nor filling it.
    return (cached ?
      permissionCache.get(handle, build) :
      build.invoke()
    );
  }

  private static void addRoles(Iterable<Entity> entries, Set<Entity> userRoles, Set<Entity> roles) {
    for (Entity userRole : Sequence.fromIterable(entries)) {
      Entity role = AssociationSemantics.getToOne(userRole, "role");
      // Entries without a role are dropped from both sets, so they affect neither the handle nor
      // the permissions.
      if (!(EntityOperations.equals(role, null))) {
        userRoles.add(userRole);
        roles.add(role);
      }
    }
  }
}
