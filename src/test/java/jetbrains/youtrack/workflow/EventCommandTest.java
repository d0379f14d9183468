/*
 * Tests that commands sent to an issue fire the events of a state machine rule on its State field.
 * The commands run as root under a temporary server principal, which is cleared in a finally
 * block, and each step runs in its own transaction so every change is committed before it is read.
 */
package jetbrains.youtrack.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Test;

/**
 * A state machine's events, sent to issues by commands: the event's name, or the field's name and
 * the event's.
 */
public class EventCommandTest extends WorkflowTestBase {
  /**
   * State starts as Open; resolve moves it from Open to Fixed and reopen moves it from Fixed back
   * to Open.
   */
  private static final String STATES = "({field: 'State', initial: 'Open',"
    + " states: {'Open': {'resolve': 'Fixed'}, 'Fixed': {'reopen': 'Open'}}})";

  @Test
  public void eventMovesTheFieldToItsTargetStateAndAnEventTheStateDoesNotAllowIsRefused() {
    Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("A");
      workflow("lifecycle", project, "states", STATES);
      issue[0] = issue(project, "Crash");
    });
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // Commands need a current user, and the finally block clears this one even when an assertion
    // fails.
    principals.setTemporaryServerPrincipal(UserImpl.findByLogin("root"));
    try {
      _Txn.run(() -> assertEquals("Open", state(issue[0])));
      _Txn.run(() -> command("resolve", issue[0]).execute());
      _Txn.run(() -> assertEquals("Fixed", state(issue[0])));
      // The field name may come before the event; here it fires reopen on State.
      _Txn.run(() -> command("State reopen", issue[0]).execute());
      _Txn.run(() -> assertEquals("Open", state(issue[0])));
      _Txn.run(() -> {
        // From Open, reopen is not an event the state allows, so the command is parsed with an
        // error cell; executing it anyway leaves the state at Open.
        ICommandList refused = command("reopen", issue[0]);
        assertTrue(refused.hasErrors());
        assertEquals(Arrays.asList("Unknown command: reopen"), errors(refused));
        refused.execute();
      });
      _Txn.run(() -> assertEquals("Open", state(issue[0])));
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Collects the text of each error cell across all commands, in order; it is empty when none is
   * an error.
   */
  private static List<String> errors(ICommandList commands) {
    List<String> errors = new ArrayList<String>();
    for (ICommand command : commands.getCommands()) {
      for (ICell cell : command.getCells()) {
        if (cell.isError()) {
          errors.add(cell.getText());
        }
      }
    }
    return errors;
  }
}
