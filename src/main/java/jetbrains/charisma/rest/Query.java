/*
 * The REST form of a saved search, with its name and query text as XML attributes; the Entity
 * constructor copies them from the saved query, and the no-argument constructor serves XML/JSON
 * binding.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "query")
@XmlType(name = "Query", propOrder = {"name", "query"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Query
{
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "query")
	private String query;

	public String getName()
	{
		return name;
	}

	public String getQuery()
	{
		return query;
	}

	public Query()
	{
	}

	public Query(final Entity savedQuery)
	{
		// An unnamed saved search shows as "<noname>"; a missing query stays null, and JAXB then
		// leaves its attribute out.
		this.name = PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, "<noname>");
		this.query = PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null);
	}
}
