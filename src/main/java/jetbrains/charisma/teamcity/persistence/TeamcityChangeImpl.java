/*
 * Stores a VCS change reported by TeamCity as an entity attached to an issue, matches its
 * committer to a local user by email, and runs issue commands written in the commit comment. The
 * REST-based _constructor fills the fields from the Change. It then calls resolveUser, which
 * records a reason code in userNotFoundReason, and optionally executeCommands. executeCommands
 * scans the comment with COMMAND_PATTERN, parses the command text under a temporary principal,
 * executes each command list through _Txn.evalNew, and serializes the per-cell results into the
 * commandExecutionInfos blob. notifyOnError reads that blob back and messages either the committer
 * or the issue's assignee or project leader. The static constructor methods route through the
 * instance that run() registers.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.charisma.persistence.user.NotificationHeaderImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.ui.BadCommand_HtmlTemplateComponent;
import jetbrains.charisma.teamcity.ui.BadUser_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance methods keep no per-entity fields: each takes the Entity it works on, so the single
 * instance registered in run() can serve every TeamcityChange entity.
 */
public class TeamcityChangeImpl extends BasePersistentClassImpl {
  /**
   * Type name under which run() registers this instance; the static constructors and
   * executeCommands look the instance up under the same literal.
   */
  private static String __ENTITY_TYPE__ = "TeamcityChange";
  /**
   * Placeholder in commit comments that the REST constructor replaces with change.displayVersion
   * before storing the comment.
   */
  public static final String REVISION = "${revision}";
  /**
   * The same separator character class that ISSUE_COMMAND_REGEX expects right after the issue id
   * list.
   */
  private static final String SEPARATOR_REGEX = "[.:\"()?\\s]";
  private static final String COMMAND_PREFIX_REGEX = "[#\\^][a-zA-Z0-9_]+\\-\\d+";
  /**
   * Each match covers one line, because MULTILINE makes $ stop at line ends and . never crosses a
   * newline. Group 1 is the id list, group 3 is the command text after one separator, and group 4
   * is the whole line when the first branch fails. For example, "Fixed #ABC-12 fixed" gives group
   * 1 "#ABC-12" and group 3 "fixed". A line holding only "#ABC-12" has no separator and text after
   * the id, so it falls into group 4 and is treated as comment text.
   */
  private static final String ISSUE_COMMAND_REGEX = ".*?([#\\^][a-zA-Z0-9_]+\\-\\d+(\\s*[,;]\\s*[#\\^][a-zA-Z0-9_]+\\-\\d+)*)[.:\"()?\\s]\\s*(.+)$|(.+?$)";
  public static final Pattern COMMAND_PATTERN = Pattern.compile(ISSUE_COMMAND_REGEX, Pattern.MULTILINE);
  /**
   * Captures the id without its # or ^ prefix; containsTargetId compares this capture to the issue
   * id.
   */
  private static final Pattern COMMAND_PREFIX_PATTERN = Pattern.compile("[#\\^]([a-zA-Z0-9_]+\\-\\d+)");
  // teamcity VCS change 2 youtrack user resolution errors
  public static final byte LEGACY_CHANGE = 0;
  public static final byte NO_USER_INFO_PROVIDED_BY_TEAMCITY = 1;
  public static final byte NO_USER_IN_TEAMCITY = 2;
  public static final byte NO_EMAIL_FOR_TEAMCITY_USER = 3;
  public static final byte NO_USER_IN_YOUTRACK_BY_EMAIL = 4;
  public static final byte USER_IS_NOT_UNIQUE_BY_EMAIL = 5;
  public static final byte ERROR_RETRIEVING_USER_FROM_TEAMCITY = 6;
  // state of the change
  public static final byte DEFAULT = 0;
  /**
   * The REST constructor sets DEFAULT, while the copy constructor marks its entity
   * MANUALLY_ATTACHED.
   */
  public static final byte MANUALLY_ATTACHED = 1;
  public static final byte DETACHED = 2;
  /**
   * Used as the notification subject and also prefixed, with a <br/> break, to every jabber body.
   */
  private static final String NOTIFICATION_SUBJECT = "\tYouTrack command from VCS comment failed";
  /**
   * Header passed with every notification that notifyUser sends.
   */
  private static final NotificationHeaderImpl NOTIFICATION_HEADER = new NotificationHeaderImpl("TC_IS", "VCS Command");
  protected static Log log = LogFactory.getLog(TeamcityChangeImpl.class);

  @Override
  public void run() {
    // Registration that makes DnqUtils.getPersistentClassInstance(…, "TeamcityChange") return this
    // object; the static constructors and executeCommands depend on it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The user link must be set before executeCommands runs, because parseCommandString reads the
   * entity's "user" link to choose the temporary principal. When shouldExecuteCommand is false, no
   * commands run and commandExecutionInfos stays unset.
   */
  protected Entity _constructor(Entity issue, TeamcityRest rest, Change change, boolean shouldExecuteCommand, String entityType) {
    Entity entity = super._constructor(entityType);

    DirectedAssociationSemantics.setToOne(entity, "issue", issue);

    PrimitiveAssociationSemantics.set(entity, "id", change.id, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityUserName", change.username, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", TeamcityRest.toDatetime(change.date));
    // A null or empty comment is stored as null. Otherwise every ${revision} is replaced, so "fix
    // at ${revision}" with displayVersion "a1b2" is stored as "fix at a1b2".
    PrimitiveAssociationSemantics.setBlob(entity, "comment", isEmpty(change.comment) ? null : change.comment.replace(REVISION, change.displayVersion));
    PrimitiveAssociationSemantics.set(entity, "version", change.displayVersion, String.class);
    // Stores 0 when either fileChanges or its files list is null; otherwise stores the number of
    // listed files.
    PrimitiveAssociationSemantics.set(entity, "files", change.fileChanges == null ? 0 : (change.fileChanges.files == null ? 0 : change.fileChanges.files.size()), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "state", DEFAULT, Byte.class);

    DirectedAssociationSemantics.setToOne(entity, "server", rest.getTeamcityServer());

    Entity user = resolveUser(rest, change, entity);
    DirectedAssociationSemantics.setToOne(entity, "user", user);

    if (shouldExecuteCommand) {
      executeCommands(user, entity);
    }

    return entity;
  }

  /**
   * Copies a stored change onto another issue without running commands. commandExecutionInfos is
   * not copied, so hasCommands returns false for the copy. A missing userNotFoundReason becomes
   * LEGACY_CHANGE, which notifyOnError treats as an unresolved user.
   */
  protected Entity _constructor(Entity issue, Entity that, String entityType) {
    Entity entity = super._constructor(entityType);

    DirectedAssociationSemantics.setToOne(entity, "issue", issue);

    PrimitiveAssociationSemantics.set(entity, "id", PrimitiveAssociationSemantics.get(that, "id", Long.class, null), Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityUserName", PrimitiveAssociationSemantics.get(that, "teamcityUserName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "date", (Long) PrimitiveAssociationSemantics.get(that, "date", null));
    PrimitiveAssociationSemantics.setBlob(entity, "comment", PrimitiveAssociationSemantics.getBlobAsString(that, "comment"));
    PrimitiveAssociationSemantics.set(entity, "version", PrimitiveAssociationSemantics.get(that, "version", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "files", PrimitiveAssociationSemantics.get(that, "files", Integer.class, null), Integer.class);

    DirectedAssociationSemantics.setToOne(entity, "server", AssociationSemantics.getToOne(that, "server"));
    PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", PrimitiveAssociationSemantics.get(that, "userNotFoundReason", Byte.class, LEGACY_CHANGE), Byte.class);

    DirectedAssociationSemantics.setToOne(entity, "user", AssociationSemantics.getToOne(that, "user"));

    PrimitiveAssociationSemantics.set(entity, "state", MANUALLY_ATTACHED, Byte.class);
    return entity;
  }

  @Override
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("user".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return TeamcityConstraintErrorMessageUtil.createReportAboutTeamcityChanges(linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Runs the checks in a fixed order and returns null at the first failure after recording its
   * code. The order decides which reason is stored: a TeamCity user without an email never reaches
   * the local query.
   */
  private Entity resolveUser(TeamcityRest rest, Change c, Entity entity) {
    UserRef userRef = c.user;
    User tcUser;
    if (userRef == null) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", NO_USER_INFO_PROVIDED_BY_TEAMCITY, Byte.class);
      return null;
    }

    // Any exception from the REST call is logged and turned into
    // ERROR_RETRIEVING_USER_FROM_TEAMCITY instead of propagating, so the change entity is still
    // built.
    try {
      tcUser = rest.getUser(userRef);
    } catch (Exception e) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", ERROR_RETRIEVING_USER_FROM_TEAMCITY, Byte.class);
      if (log.isErrorEnabled()) {
        log.error("Error while retrieveing user information from TeamCity", e);
      }
      return null;
    }

    if (tcUser == null) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", NO_USER_IN_TEAMCITY, Byte.class);
      return null;
    }

    if (isEmpty(tcUser.email)) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", NO_EMAIL_FOR_TEAMCITY_USER, Byte.class);
      return null;
    }

    // Exact-match query on the local User email; all matches are kept so that duplicates can be
    // detected next.
    final Iterable<Entity> users = QueryOperations.query(null, "User", new PropertyEqual("email", tcUser.email));
    if (QueryOperations.isEmpty(users)) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", NO_USER_IN_YOUTRACK_BY_EMAIL, Byte.class);
      return null;
    }

    // A non-empty result after skipping the first match means two or more users share the email,
    // so none is chosen.
    if (!QueryOperations.isEmpty(QueryOperations.skip(users, 1))) {
      PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", USER_IS_NOT_UNIQUE_BY_EMAIL, Byte.class);
      return null;
    }

    // -1 marks a successfully resolved user
    PrimitiveAssociationSemantics.set(entity, "userNotFoundReason", Byte.valueOf((byte) -1), Byte.class);
    return QueryOperations.getFirst(users);
  }

  private void executeCommands(Entity user, Entity entity) {
    // With no comment, nothing runs and no blob is written, so hasCommands stays false.
    if (isEmpty(PrimitiveAssociationSemantics.getBlobAsString(entity, "comment"))) return;

    final Matcher matcher = COMMAND_PATTERN.matcher(PrimitiveAssociationSemantics.getBlobAsString(entity, "comment"));
    List<CommandExecutionInfo> execInfos = new ArrayList<CommandExecutionInfo>();

    // issue comment in case if command list is prepended with an issue id
    boolean waitForComment = false;
    List<String> issueCommentParts = new ArrayList<String>();
    // Tuple fields: the parsed command list, the start and end offsets of the command text in the
    // full comment, the user, and the issue comment, which starts as null and is filled in later
    // through _4.
    List<Tuples._5<ICommandList, Integer, Integer, Entity, String>> commandsWithComments = new ArrayList<Tuples._5<ICommandList, Integer, Integer, Entity, String>>();

    while (matcher.find()) {
      String issueIds = matcher.group(1);
      String commentPart = matcher.group(4);

      // A new id line ends the current comment block. The block goes to the most recently queued
      // command, which is always the one that set waitForComment.
      if (issueIds != null) {
        // new command list begin, previous issue comment end
        waitForComment = false;
        if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
          ListSequence.fromList(commandsWithComments).last()._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
          ListSequence.fromList(issueCommentParts).clear();
        }

        // Id lines that do not mention this change's own issue are skipped entirely: nothing is
        // queued and comment collection stays off.
        if (((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityChange")).containsTargetId(issueIds, entity)) {
          // These offsets are positions in the whole stored comment, so the recorded execution
          // infos can point back into it.
          int commandStart = matcher.start(3);
          int commandEnd = matcher.end(3);

          // Without a resolved user, the command is not parsed. A single error info spanning the
          // command text is recorded instead, and the following lines are not collected.
          if (EntityOperations.equals(user, null)) {
            CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStart, commandEnd);
            execInfo.setErrorText("Could not resolve Youtrack user");
            ListSequence.fromList(execInfos).addElement(execInfo);
          } else {
            waitForComment = true;
            ListSequence.fromList(commandsWithComments).addElement(MultiTuple.<ICommandList,Integer,Integer,Entity,String>from(parseCommandString(matcher.group(3), entity), commandStart, commandEnd, user, (String) null));
          }
        }
      } else {
        // not a command line, looks like issue comment
        if (waitForComment) {
          // Comment lines are gathered here and joined with "\n" when the block closes.
          ListSequence.fromList(issueCommentParts).addElement(commentPart);
        }
      }
    }

    // Attaches the trailing comment block that follows the last command line, since no later id
    // line arrives to close it.
    if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
      ListSequence.fromList(commandsWithComments).last()._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
    }

    // Commands execute in the order they appear, each with its own attached comment, and each adds
    // its infos to those already recorded.
    for (Tuples._5<ICommandList, Integer, Integer, Entity, String> cc : commandsWithComments) {
      ListSequence.fromList(execInfos).addSequence(Sequence.fromIterable(executeCommandsAndStoreInfos(cc._0(), cc._1(), cc._2(), cc._3(), cc._4(), entity)));
    }

    // The blob is written only when at least one info exists; a serialization IOException is
    // rethrown unchecked.
    if (ListSequence.fromList(execInfos).isNotEmpty()) {
      try {
        PrimitiveAssociationSemantics.setBlob(entity, "commandExecutionInfos", CommandExecutionInfo.serialize(execInfos));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Compares each #/^ id in the list, case-insensitively, with the issue's id. For example,
   * "#abc-1, ^ABC-2" on issue ABC-2 matches at the second id and returns true.
   */
  private boolean containsTargetId(String ids, Entity entity) {
    final Matcher matcher = COMMAND_PREFIX_PATTERN.matcher(ids);
    while (matcher.find()) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "issue"), "Issue")).getId(AssociationSemantics.getToOne(entity, "issue")).equalsIgnoreCase(matcher.group(1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses with the change's issue as the only selected issue, under the change's user as the
   * temporary principal; the finally block always clears that principal, even when parsing throws.
   */
  private ICommandList parseCommandString(String command, Entity entity) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.singleton(AssociationSemantics.getToOne(entity, "issue")));

    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "user"));
      return CommandUtil.parse(command, context);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * When parsing already reported errors, the command list is not executed and the infos come from
   * the parse result. Otherwise execute() runs before processCommandList, so the infos reflect the
   * cell state after execution. The issue comment is added only when no info is an error and the
   * comment is non-empty. Any exception, including one raised by the transaction, is reduced to
   * one error info spanning the whole command text, with "Workflow error: " for a
   * WorkflowException and "Command execution failed. " for anything else.
   */
  private Iterable<CommandExecutionInfo> executeCommandsAndStoreInfos(final ICommandList commandList, final int commandStringStart, final int commandStringEnd, Entity user, final String issueComment, final Entity entity) {
    if (commandList.hasErrors()) {
      return processCommandList(commandList, commandStringStart, entity);
    }

    final Entity hostIssue = AssociationSemantics.getToOne(entity, "issue");

    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);

        return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Iterable<CommandExecutionInfo>>() {
          public Iterable<CommandExecutionInfo> invoke() {
            commandList.execute();
            Iterable<CommandExecutionInfo> executionInfos = processCommandList(commandList, commandStringStart, entity);
            if (!Sequence.fromIterable(executionInfos).any(new IWhereFilter<CommandExecutionInfo>() {
              public boolean accept(CommandExecutionInfo it) {
                return it.getIsError();
              }
            }) && issueComment != null && issueComment.length() > 0) {
              ((IssueImpl) DnqUtils.getPersistentClassInstance(hostIssue, "Issue")).addComment(issueComment, hostIssue);
            }
            return executionInfos;
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart, commandStringEnd);
      execInfo.setErrorText((e instanceof WorkflowException ? "Workflow error: " : "Command execution failed. ") + e.getMessage());
      return Sequence.singleton(execInfo);
    }
  }

  /**
   * Flattens the cells of every command, drops cells whose type is 4, and shifts the cell offsets
   * to absolute comment positions. For example, a command starting at 7 with a cell at 0–5 gives
   * an info at 7–12. Only error cells carry error text.
   */
  private Iterable<CommandExecutionInfo> processCommandList(ICommandList commandList, final int commandStringStart, final Entity entity) {
    return Sequence.fromIterable(commandList.getCommands()).translate(new ITranslator2<ICommand, ICell>() {
      public Iterable<ICell> translate(ICommand command) {
        return command.getCells();
      }
    }).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell cell) {
        return (cell.getType() != 4);
      }
    }).select(new ISelector<ICell, CommandExecutionInfo>() {
      public CommandExecutionInfo select(ICell cell) {
        CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart + cell.getStart(), commandStringStart + cell.getEnd());
        if (cell.isError()) {
          execInfo.setErrorText(cell.getText());
        }
        return execInfo;
      }
    });
  }

  /**
   * Sends nothing unless at least one stored info is an error. When the committer is unresolved,
   * the BadUser message goes to the issue's assignee, or else its project leader. Otherwise the
   * BadCommand message goes to the committer. Each body is rendered twice: once for email, and
   * once for jabber with the subject prepended.
   */
  public void notifyOnError(Entity entity) {
    // do not send notification if there were no errors
    if (Sequence.fromIterable(getCommandExecutionInfos(entity)).where(new IWhereFilter<CommandExecutionInfo>() {
      public boolean accept(CommandExecutionInfo it) {
        return it.getIsError();
      }
    }).isEmpty()) {
      return;
    }

    // A missing reason defaults to LEGACY_CHANGE, so legacy changes take the unresolved-user
    // branch.
    if (PrimitiveAssociationSemantics.get(entity, "userNotFoundReason", Byte.class, LEGACY_CHANGE).byteValue() != -1) {
      Entity issue = AssociationSemantics.getToOne(entity, "issue");

      // The assignee is preferred; the project leader is used only when the issue has no assignee.
      Entity user = (!EntityOperations.equals(IssueAssigneeService.getAssignee(issue), null) ? IssueAssigneeService.getAssignee(issue) : AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"));
      if (EntityOperations.equals(user, null)) {
        if (log.isInfoEnabled()) {
          log.info("Issue has neither assignee nor project leader");
        }
        return;
      }
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);

        notifyUser(user,
                new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(entity).append$IsForJabber(false).asString(),
                NOTIFICATION_SUBJECT + "<br/>" + new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(entity).append$IsForJabber(true).asString()
        );
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "user"));
        notifyUser(AssociationSemantics.getToOne(entity, "user"),
                new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(entity).append$IsForJabber(false).asString(),
                NOTIFICATION_SUBJECT + "<br/>" + new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(entity).append$IsForJabber(true).asString()
        );
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * True exactly when executeCommands stored at least one execution info.
   */
  public boolean hasCommands(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, "commandExecutionInfos") != null;
  }

  /**
   * Returns an empty sequence when no blob exists; a deserialization IOException is rethrown
   * unchecked.
   */
  public Iterable<CommandExecutionInfo> getCommandExecutionInfos(Entity entity) {
    if (PrimitiveAssociationSemantics.getBlob(entity, "commandExecutionInfos") == null) {
      return Sequence.fromIterable(Collections.<CommandExecutionInfo>emptyList());
    }
    try {
      return CommandExecutionInfo.deserialize(PrimitiveAssociationSemantics.getBlob(entity, "commandExecutionInfos"));
    } catch (IOException ioException) {
      throw new RuntimeException(ioException);
    }
  }
  /**
   * Static entry point that builds the change through the registered instance, using the fixed
   * type name "TeamcityChange".
   */
  public static Entity constructor(Entity issue, TeamcityRest rest, Change change, boolean shouldExecuteCommand) {
    return ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(null, "TeamcityChange"))._constructor(issue, rest, change, shouldExecuteCommand, "TeamcityChange");
  }

  /**
   * Static entry point for the copy constructor, using the same registered instance and type name.
   */
  public static Entity constructor(Entity issue, Entity that) {
    return ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(null, "TeamcityChange"))._constructor(issue, that, "TeamcityChange");
  }

  /**
   * Sends the notification only when the recipient's profile enables it, according to
   * TCIntegrationMethods; otherwise it only logs. The send runs inside _Txn.run with the recipient
   * as the temporary principal, which the finally block clears.
   */
  static void notifyUser(final Entity user, final String emailBody, final String jabberBody) {
    final Entity profile = AssociationSemantics.getToOne(user, "profile");
    if (TCIntegrationMethods.isCCCNotificationsEnabled(profile)) {
      if (log.isInfoEnabled()) {
        log.info("Sending TeamCity VCS command notification to user " + PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
      }
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).instantUnconditionalNotify("c", user, NOTIFICATION_HEADER, NOTIFICATION_SUBJECT, emailBody, jabberBody, user);
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      if (log.isInfoEnabled()) {
        log.info("Will not send a VCS command notification to user '" + PrimitiveAssociationSemantics.get(user, "fullName", String.class, null) + "' since they've disabled the notifications in their profile");
      }
    }
  }

  /**
   * Only null and zero-length strings count as empty, so a comment that is only whitespace is
   * still stored and scanned.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
