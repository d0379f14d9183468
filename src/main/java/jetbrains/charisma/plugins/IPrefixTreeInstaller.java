package jetbrains.charisma.plugins;

/**
 * A plug-in that puts its keywords into the query parser's prefix trees when the program starts.
 */
public interface IPrefixTreeInstaller {
  String getName();

  void install();
}
