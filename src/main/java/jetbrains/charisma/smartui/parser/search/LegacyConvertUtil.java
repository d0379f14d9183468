package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns queries written the old way, with field values as plain words ("open crash"), into the
 * query language ("State: Open crash").
 */
public class LegacyConvertUtil {
  public LegacyConvertUtil() {
  }

  /**
   * The query with each word that is a value of a custom field of the folder's projects (any
   * project without a folder) written as "Field: value"; null when no word is such a value.
   */
  public static ParseResult getDidYouMean(ParseResult parseResult, Entity folder) {
    Iterable<Entity> projects = (EntityOperations.equals(folder, null) ?
      null :
      ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQueryProjects(folder)
    );
    String query = parseResult.getInputQuery();
    StringBuilder converted = new StringBuilder();
    int copied = 0;
    for (ParseResult.Term term : parseResult.getTerms()) {
      if (term instanceof ParseResult.TextTerm) {
        IFieldValue value = ParseResult.findAloneValue(((ParseResult.TextTerm) term).getText(), Context.Activity.FILTER, projects);
        if (value != null) {
          converted.append(query, copied, term.getStart()).append(((BaseFieldValue) value).getAloneField().getPresentation()).append(": ").append(Parser.braced(value.toString()));
          copied = term.getEnd();
        }
      }
    }
    if (copied == 0) {
      return null;
    }
    converted.append(query.substring(copied));
    return ((Parser) ServiceLocator.getBean("parser")).parse(null, converted.toString(), new Context());
  }
}
