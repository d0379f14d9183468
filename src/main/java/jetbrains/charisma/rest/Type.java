/*
 * Wraps a single type name as the name attribute of a type element; evalName returns its argument
 * unchanged, so the field holds exactly what the constructor received.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "type")
@XmlType(name = "Type", propOrder = {"name"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Type
{
	@XmlAttribute(name = "name")
	private String name;

	public String getName()
	{
		return name;
	}

	public Type()
	{
	}

	public Type(final String name)
	{
		this.name = evalName(name);
	}

	private String evalName(String name)
	{
		return name;
	}
}
