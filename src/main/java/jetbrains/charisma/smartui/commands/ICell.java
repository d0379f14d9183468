package jetbrains.charisma.smartui.commands;

/**
 * One token of a parsed command: its kind, where it stands in the command text, and, for a token
 * that could not be understood, the error it gives as its text. Kind 4 (spaces) is never made here.
 */
public interface ICell {
  int FIELD = 1;
  int VALUE = 2;
  int KEYWORD = 3;

  int getType();

  boolean isError();

  String getText();

  int getStart();

  int getEnd();
}
