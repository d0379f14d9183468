package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The REST form of an issue's field: the name is an attribute; subclasses add the value.
 */
@XmlType(name = "IssueField")
public class IssueField
{
	@XmlAttribute(name = "name")
	private String name;

	public String getName()
	{
		return name;
	}

	public IssueField()
	{
	}

	public IssueField(final String name)
	{
		this.name = name;
	}
}
