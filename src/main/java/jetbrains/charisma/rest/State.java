/*
 * Holds an issue state name and a resolved flag, both written as XML attributes; the no-argument
 * constructor serves unmarshalling, the other builds instances in code.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "state")
@XmlType(name = "State", propOrder = {"resolved", "name"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class State
{
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "resolved")
	private boolean resolved;

	public String getName()
	{
		return name;
	}

	public boolean getResolved()
	{
		return resolved;
	}

	public State()
	{
	}

	public State(final String name, final boolean resolved)
	{
		// Both eval helpers return their own argument, so the fields copy the arguments as given;
		// resolved is primitive and is always written, false when never set.
		this.name = evalName(name, resolved);
		this.resolved = evalResolved(name, resolved);
	}

	private String evalName(String name, boolean resolved)
	{
		return name;
	}

	private boolean evalResolved(String name, boolean resolved)
	{
		return resolved;
	}
}
