/*
 * Converts a parser-runtime suggestion into an item element for XML or JSON: the constructor reads
 * each property through its own eval helper and stores the result. Flags that are false and
 * prefixes or suffixes that are empty become null, so those elements are left out of the output.
 * The caret and both ranges are always set, so they always appear.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "item")
@XmlType(name = "SuggestItem", propOrder = {"styleClass", "prefix", "option", "complete", "suffix", "description", "htmlDescription", "caret", "completion", "match"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuggestItem
{
	@XmlElement(name = "styleClass")
	private String styleClass;
	@XmlElement(name = "prefix")
	private String prefix;
	@XmlElement(name = "option")
	private String option;
	// Boxed so that false can be held as null; evalComplete only ever stores true or null.
	@XmlElement(name = "complete")
	private Boolean complete;
	@XmlElement(name = "suffix")
	private String suffix;
	@XmlElement(name = "description")
	private String description;
	@XmlElement(name = "htmlDescription")
	private Boolean htmlDescription;
	// Primitive, so it is always written, 0 when never set.
	@XmlElement(name = "caret")
	private int caret;
	@XmlElement(name = "completion")
	private SuggestRange completion;
	@XmlElement(name = "match")
	private SuggestRange match;

	public String getStyleClass()
	{
		return styleClass;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getOption()
	{
		return option;
	}

	public Boolean getComplete()
	{
		return complete;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public String getDescription()
	{
		return description;
	}

	public Boolean getHtmlDescription()
	{
		return htmlDescription;
	}

	public int getCaret()
	{
		return caret;
	}

	public SuggestRange getCompletion()
	{
		return completion;
	}

	public SuggestRange getMatch()
	{
		return match;
	}

	public SuggestItem()
	{
	}

	// item must not be null, as most helpers call methods on it directly.
	public SuggestItem(final jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		this.styleClass = evalStyleClass(item);
		this.prefix = evalPrefix(item);
		this.option = evalOption(item);
		this.complete = evalComplete(item);
		this.suffix = evalSuffix(item);
		this.description = evalDescription(item);
		this.htmlDescription = evalHtmlDescription(item);
		this.caret = evalCaret(item);
		this.completion = evalCompletion(item);
		this.match = evalMatch(item);
	}

	private String evalStyleClass(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		// The style class comes from TokenStyleUtil, not from a property of item.
		return TokenStyleUtil.getStyle(item);

	}

	private String evalPrefix(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		// An empty prefix is stored as null, so "" and null give the same result: "" becomes null,
		// while "ab" stays "ab".
		return isNotEmptyPrefix(item.getPrefix()) ?
				item.getPrefix() :
				null;
	}

	private String evalOption(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		return item.getOption();
	}

	private Boolean evalComplete(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		// Maps false to null and never stores Boolean.FALSE, so an incomplete item carries no
		// complete element.
		return item.isComplete() ?
				true :
				null;
	}

	private String evalSuffix(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		return isNotEmptySuffix(item.getSuffix()) ?
				item.getSuffix() :
				null;
	}

	private String evalDescription(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		return item.getDescription();
	}

	private Boolean evalHtmlDescription(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		// Same true-or-null mapping as evalComplete.
		return item.isHtmlDescription() ?
				true :
				null;
	}

	private int evalCaret(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		return item.getCaretPosition();
	}

	private SuggestRange evalCompletion(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		// A new SuggestRange is built on each call, so completion is never null, even when both
		// ends are 0.
		return new SuggestRange(item.getCompletionStart(), item.getCompletionEnd());
	}

	private SuggestRange evalMatch(jetbrains.mps.parser.runtime.base.SuggestItem item)
	{
		return new SuggestRange(item.getMatchingStart(), item.getMatchingEnd());
	}

	// Public and static, so other classes can apply the same test; true only for a non-null string
	// of length 1 or more.
	public static boolean isNotEmptyPrefix(String value)
	{
		return value != null && value.length() > 0;
	}

	public static boolean isNotEmptySuffix(String value)
	{
		return value != null && value.length() > 0;
	}
}
