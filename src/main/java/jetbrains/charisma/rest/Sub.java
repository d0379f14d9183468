/*
 * Wraps one string as the value attribute of a sub element; evalValue returns it unchanged, so a
 * null argument leaves value null.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "sub")
@XmlType(name = "Sub", propOrder = {"value"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sub
{
	@XmlAttribute(name = "value")
	private String value;

	public String getValue()
	{
		return value;
	}

	public Sub()
	{
	}

	public Sub(final String value)
	{
		this.value = evalValue(value);
	}

	private String evalValue(String value)
	{
		return value;
	}
}
