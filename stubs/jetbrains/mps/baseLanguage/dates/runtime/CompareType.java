// Stand-in for the dates runtime's comparison operator (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  LT,
  LE,
  EQ,
  NE,
  GE,
  GT
}
