/*
 * Carries one named issue field with a single string value; the name goes to the IssueField base
 * through super(name).
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "field")
@XmlType(name = "SingleField", propOrder = {"value"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SingleField extends IssueField
{
	@XmlElement(name = "value")
	private String value;

	public String getValue()
	{
		return value;
	}

	public SingleField()
	{
	}

	public SingleField(final String name, final String value)
	{
		super(name);
		// evalValue returns its argument unchanged, so value equals the constructor argument, null
		// included.
		this.value = evalValue(name, value);
	}

	private String evalValue(String name, String value)
	{
		return value;
	}
}
