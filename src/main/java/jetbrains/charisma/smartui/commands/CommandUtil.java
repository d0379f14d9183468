/*
 * Turns a command text into a list of commands for the selected issues of a context, and later
 * applies that list to them. parse first splits the text into word cells that keep their character
 * spans. CommandList then takes one command at a time from those cells: tag or untag with a name,
 * a custom field name followed by a value, or a value on its own. Names and values are matched
 * against the prefixTrees bean, longest first. Each command keeps its cells and an executor; a
 * null executor marks a command that was not understood, and a list holding one executes nothing.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;

/**
 * Parses command texts such as "Fixed", "State Fixed", "Assignee root", "tag foo" or "untag foo":
 * a custom field's name (optional when the value belongs to one field) and its value, which the
 * field's keyword class sets on each selected issue; "tag"/"untag" and a tag name. A value or a
 * name of several words is found without braces, or may be written in them.
 */
public class CommandUtil {
  /**
   * This is the most words a field name or a value may span. Candidates are tried from this many
   * words down to one, so a longer match wins, e.g. "In Progress" before "In".
   */
  private static final int LONGEST_NAME = 4;

  public CommandUtil() {
  }

  public static ICommandList parse(String text, Context context) {
    CommandUtil.CommandList commands = new CommandUtil.CommandList(context);
    List<CommandUtil.Cell> words = new ArrayList<CommandUtil.Cell>();
    int pos = 0;
    // Whitespace only separates cells and never makes one.
    while (pos < text.length()) {
      int start = pos;
      if (Character.isWhitespace(text.charAt(pos))) {
        pos++;
      } else if (text.charAt(pos) == '{') {
        // A brace starts a single value cell that runs to the next closing brace, or to the end of
        // the text if there is none. Its text is trimmed, but its span covers the braces: "{In
        // Progress}" at 7 gives text "In Progress" spanning 7 to 20.
        int end = text.indexOf('}', pos);
        pos = (end < 0 ?
          text.length() :
          end + 1
        );
        words.add(new CommandUtil.Cell(ICell.VALUE, text.substring(start + 1, (end < 0 ?
          text.length() :
          end
        )).trim(), start, pos, false));
      } else {
        while (pos < text.length() && !(Character.isWhitespace(text.charAt(pos)))) {
          pos++;
        }
        String word = text.substring(start, pos);
        // A trailing colon is dropped from the text but stays inside the span: "State:" at 0 gives
        // text "State" spanning 0 to 6.
        words.add(new CommandUtil.Cell(ICell.VALUE, (word.endsWith(":") ?
          word.substring(0, word.length() - 1) :
          word
        ), start, pos, false));
      }
    }
    int i = 0;
    // Every step returns an index past i, so the loop ends. A step may return past the end: a tag
    // word with no name after it gives i + 2.
    while (i < words.size()) {
      i = commands.parseCommand(words, i);
    }
    return commands;
  }

  /**
   * Cells from from (inclusive) to to (exclusive) are joined by single spaces, so a candidate name
   * does not depend on the whitespace that separated its words.
   */
  private static String join(List<CommandUtil.Cell> words, int from, int to) {
    StringBuilder result = new StringBuilder();
    for (int i = from; i < to; i++) {
      result.append((i == from ?
        "" :
        " "
      )).append(words.get(i).getText());
    }
    return result.toString();
  }

  /**
   * Keeps the context, whose selected issues both limit parsing (through their projects) and
   * receive execution, and the commands in text order.
   */
  private static class CommandList implements ICommandList {
    private final Context context;
    private final List<CommandUtil.Command> commands = new ArrayList<CommandUtil.Command>();

    private CommandList(Context context) {
      this.context = context;
    }

    /**
     * Parses the command that starts at the word, and gives the index of the word after it.
     */
    private int parseCommand(List<CommandUtil.Cell> words, int i) {
      String word = words.get(i).getText();
      // tag or untag always takes the next cell as the tag name, whatever that cell holds, and
      // consumes two cells.
      if (word.equalsIgnoreCase("tag") || word.equalsIgnoreCase("untag")) {
        boolean add = word.equalsIgnoreCase("tag");
        if (i + 1 == words.size()) {
          add(null, words.get(i).error("Missing tag name after " + word));
        } else {
          add(new CommandUtil.TagExecutor(add, words.get(i + 1).getText()), words.get(i).as(ICell.KEYWORD), words.get(i + 1));
        }
        return i + 2;
      }
      // Field names are tried before values, so a text that is both a field name and a value is
      // read as the field.
      for (int end = Math.min(words.size(), i + LONGEST_NAME); end > i; end--) {
        BaseField field = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(join(words, i, end));
        if (field instanceof CategorizedCustomField) {
          return parseValue(words, i, end, (CategorizedCustomField) field);
        }
      }
      // With no field named, the words may be a value that finds its own field, e.g. "Fixed" on
      // its own.
      for (int end = Math.min(words.size(), i + LONGEST_NAME); end > i; end--) {
        ICommandExecutor executor = findExecutor(join(words, i, end), null);
        if (executor != null) {
          add(executor, cell(words, i, end, ICell.VALUE));
          return end;
        }
      }
      // An unknown word becomes an error command by itself, and parsing resumes at the next word.
      add(null, words.get(i).error("Unknown command: " + word));
      return i + 1;
    }

    private int parseValue(List<CommandUtil.Cell> words, int i, int fieldEnd, CategorizedCustomField field) {
      CommandUtil.Cell fieldCell = cell(words, i, fieldEnd, ICell.FIELD);
      // A field name as the last word gives an error; fieldEnd equals the size, so parsing stops.
      if (fieldEnd == words.size()) {
        add(null, fieldCell, fieldCell.error("Missing value of " + field.getPresentation()));
        return fieldEnd;
      }
      for (int end = Math.min(words.size(), fieldEnd + LONGEST_NAME); end > fieldEnd; end--) {
        ICommandExecutor executor = findExecutor(join(words, fieldEnd, end), field);
        if (executor != null) {
          add(executor, fieldCell, cell(words, fieldEnd, end, ICell.VALUE));
          return end;
        }
      }
      String value = words.get(fieldEnd).getText();
      // When no value matched, the error covers only the first value word and parsing resumes
      // after it. The message tells apart a value the field does not know from one it knows but
      // that findExecutor refused for these issues.
      add(null, fieldCell, words.get(fieldEnd).error((field.findFieldValue(ParseResult.meAsLogin(value, CurrentUserResidence.getResident())) == null ?
        "Unknown value of " + field.getPresentation() + ": " + value :
        "Cannot set " + field.getPresentation() + " of the issues to " + value
      )));
      return fieldEnd + 1;
    }

    /**
     * The executor of the value for the field (none named: the value's own field), or of a value
     * that makes its own; null when there is none the selected issues allow.
     */
    private ICommandExecutor findExecutor(String text, CategorizedCustomField field) {
      // Holds the projects of the selected issues, each once, in selection order; acceptance of a
      // value is checked against them.
      Set<Entity> projects = new LinkedHashSet<Entity>();
      for (Entity issue : Sequence.fromIterable(context.getSelectedIssues())) {
        projects.add(AssociationSemantics.getToOne(issue, "project"));
      }
      String value = ParseResult.meAsLogin(text, CurrentUserResidence.getResident());
      IFieldValue fieldValue = (field == null ?
        ParseResult.findAloneValue(value, Context.Activity.COMMAND, projects) :
        field.findFieldValue(value)
      );
      if (fieldValue != null) {
        // A value is set only when its target field accepts it for these projects and isWritable
        // holds for every selected issue; the target is cast to CategorizedCustomField.
        CategorizedCustomField target = (CategorizedCustomField) ((BaseFieldValue) fieldValue).getCommandField(field);
        if (target.acceptsFieldValue(Context.Activity.COMMAND, projects, fieldValue) && isWritable(target.getCustomFieldPrototype())) {
          return new CommandUtil.SetFieldExecutor(target, fieldValue, context);
        }
      }
      // Otherwise the first prefix-tree value that can build its own executor for SET is used.
      for (IFieldValue other : ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).findValues(text)) {
        if (other instanceof ICommandExecutorFactory && ((ICommandExecutorFactory) other).canCreateExecutor(this, PredefinedCommandType.SET, field, context)) {
          return ((ICommandExecutorFactory) other).create(this, PredefinedCommandType.SET, field, context);
        }
      }
      return null;
    }

    /**
     * Whether every selected issue's project has the field and the current user may set it there.
     */
    private boolean isWritable(Entity prototype) {
      // With no selected issues nothing is checked, and the result is true.
      for (Entity issue : Sequence.fromIterable(context.getSelectedIssues())) {
        Entity projectField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype);
        if (EntityOperations.equals(projectField, null) || !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isWriteAccessible(issue, projectField))) {
          return false;
        }
      }
      return true;
    }

    private static CommandUtil.Cell cell(List<CommandUtil.Cell> words, int from, int to, int type) {
      // Builds the cell for a run of words: its text is the joined words, and its span runs from
      // the first word's start to the last word's end.
      return new CommandUtil.Cell(type, join(words, from, to), words.get(from).getStart(), words.get(to - 1).getEnd(), false);
    }

    private void add(ICommandExecutor executor, CommandUtil.Cell... cells) {
      // A null executor makes hasErrors report this command.
      commands.add(new CommandUtil.Command(executor, cells));
    }

    /**
     * Each selected issue gets the commands in order, tail commands last; nothing is done when a
     * command has an error.
     */
    public void execute() {
      if (hasErrors()) {
        return;
      }
      // Issues are handled one at a time: first all non-tail commands, then the tail ones, each
      // group in text order. For commands [A (tail), B, C] on issues X and Y, X gets B, C, A and
      // then Y gets B, C, A.
      for (Entity issue : Sequence.fromIterable(context.getSelectedIssues()).toListSequence()) {
        for (boolean tail : new boolean[]{false, true}) {
          for (CommandUtil.Command command : commands) {
            if (command.executor.isTailCommand() == tail) {
              command.executor.execute(issue);
            }
          }
        }
      }
    }

    public boolean hasErrors() {
      for (CommandUtil.Command command : commands) {
        if (command.executor == null) {
          return true;
        }
      }
      return false;
    }

    public Iterable<ICommand> getCommands() {
      // Returns a copy, so callers cannot change the command list.
      return new ArrayList<ICommand>(commands);
    }
  }

  private static class Command implements ICommand {
    private final ICommandExecutor executor;
    private final List<ICell> cells = new ArrayList<ICell>();

    private Command(ICommandExecutor executor, CommandUtil.Cell... cells) {
      this.executor = executor;
      for (CommandUtil.Cell cell : cells) {
        this.cells.add(cell);
      }
    }

    public Iterable<ICell> getCells() {
      return cells;
    }
  }

  private static class Cell implements ICell {
    private final int type;
    private final String text;
    private final int start;
    private final int end;
    private final boolean error;

    private Cell(int type, String text, int start, int end, boolean error) {
      this.type = type;
      this.text = text;
      this.start = start;
      this.end = end;
      this.error = error;
    }

    /**
     * Keeps the text and span but changes the type; the tag word becomes a keyword this way.
     */
    private CommandUtil.Cell as(int type) {
      return new CommandUtil.Cell(type, text, start, end, error);
    }

    /**
     * The cell as an error, its text the message.
     */
    private CommandUtil.Cell error(String message) {
      // Keeps the type and span, so the message stays tied to the words that caused it.
      return new CommandUtil.Cell(type, message, start, end, true);
    }

    public int getType() {
      return type;
    }

    public boolean isError() {
      return error;
    }

    public String getText() {
      return text;
    }

    public int getStart() {
      return start;
    }

    public int getEnd() {
      return end;
    }
  }

  private static class SetFieldExecutor extends BaseCommandExecutor {
    private final CategorizedCustomField field;
    private final IFieldValue value;
    private final Context context;

    private SetFieldExecutor(CategorizedCustomField field, IFieldValue value, Context context) {
      this.field = field;
      this.value = value;
      this.context = context;
    }

    public BaseField getField() {
      return field;
    }

    /**
     * Sets the value on behalf of the current user, within the command's context.
     */
    public void execute(Entity issue) {
      field.setIssueValue(issue, value, context, CurrentUserResidence.getResident());
    }

    public String getPresentation() {
      // The field and value are HTML-escaped, so the bold tags are the only markup.
      return "Set " + HtmlStringUtil.html(field.getPresentation()) + " to <b>" + HtmlStringUtil.html(value) + "</b>";
    }

    public String getDebugDescription() {
      return field.getPresentation() + " " + value;
    }
  }

  private static class TagExecutor extends BaseCommandExecutor {
    private final boolean add;
    private final String tagName;

    private TagExecutor(boolean add, String tagName) {
      this.add = add;
      this.tagName = tagName;
    }

    /**
     * Tags are added or removed for the current user.
     */
    public void execute(Entity issue) {
      if (add) {
        IssueTagImpl.addTag(issue, CurrentUserResidence.getResident(), tagName);
      } else {
        IssueTagImpl.removeTag(issue, CurrentUserResidence.getResident(), tagName);
      }
    }

    public String getDebugDescription() {
      return (add ?
        "tag " :
        "untag "
      ) + tagName;
    }
  }
}
