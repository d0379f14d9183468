// Stand-in for the data-structures library's job priority (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

public enum Priority {
  lowest,
  normal,
  highest
}
