package jetbrains.charisma.smartui.parser.filterCreator;

/**
 * A value the query parser found for a keyword (a bundle element, a number, "no value" ...); the
 * field it is given to decides what it means.
 */
public interface IFieldValue {
}
