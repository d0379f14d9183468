package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.ui.master.MasterException;

/**
 * What the prototype wizard does, step by step, for creating or editing a prototype.
 */
public interface ModificationStrategy {
  Iterable<String> getTypesToShow();

  String getAliases();

  boolean isValidName(String name);

  String getWrongNameErrorMessage();

  int getStartStep();

  String getLastWarning();

  boolean isFinishEnable(int step);

  String getActionName();

  String getActionTitle();

  void applyFor(ModifiablePrototypeInfo info) throws MasterException;
}
