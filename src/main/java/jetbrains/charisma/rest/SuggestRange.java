/*
 * Holds a start and an end offset as two int attributes of a range element; SuggestItem builds one
 * for the completion span and one for the match span.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "range")
@XmlType(name = "SuggestRange", propOrder = {"end", "start"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuggestRange
{
	@XmlAttribute(name = "start")
	private int start;
	@XmlAttribute(name = "end")
	private int end;

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public SuggestRange()
	{
	}

	public SuggestRange(final int start, final int end)
	{
		// Both helpers return the matching argument as given, so any pair is stored unchanged,
		// including 5 and 2.
		this.start = evalStart(start, end);
		this.end = evalEnd(start, end);
	}

	private int evalStart(int start, int end)
	{
		return start;
	}

	private int evalEnd(int start, int end)
	{
		return end;
	}
}
