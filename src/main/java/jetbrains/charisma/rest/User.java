/*
 * Turns a user entity into a user element with five string attributes. Login, email and full name
 * are read directly from the user. The filter folder id and a project short name are reached
 * through the user's profile. When the linked entity at the last step is missing, the value is
 * null, and null attributes are left out of the XML.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "user")
@XmlType(name = "User", propOrder = {"fullName", "email", "login", "lastCreatedProject", "filterFolder"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class User
{
	@XmlAttribute(name = "filterFolder")
	private String filterFolder;
	@XmlAttribute(name = "lastCreatedProject")
	private String lastCreatedProject;
	@XmlAttribute(name = "login")
	private String login;
	@XmlAttribute(name = "email")
	private String email;
	@XmlAttribute(name = "fullName")
	private String fullName;

	public String getFilterFolder()
	{
		return filterFolder;
	}

	public String getLastCreatedProject()
	{
		return lastCreatedProject;
	}

	public String getLogin()
	{
		return login;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFullName()
	{
		return fullName;
	}

	public User()
	{
	}

	public User(final Entity user)
	{
		this.filterFolder = evalFilterFolder(user);
		this.lastCreatedProject = evalLastCreatedProject(user);
		this.login = evalLogin(user);
		this.email = evalEmail(user);
		this.fullName = evalFullName(user);
	}

	private String evalFilterFolder(Entity user)
	{
		// Follows user to profile to filterFolder; a null folder gives null, otherwise
		// SpecialFolders.getFqFolderId supplies the id string.
		final Entity folder = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(user, "profile"), "filterFolder");
		return EntityOperations.equals(folder, null) ?
				null :
				SpecialFolders.getFqFolderId(folder);

	}

	private String evalLastCreatedProject(Entity user)
	{
		// The profile's lastCreated link leads to an entity whose project shortName is returned;
		// with no such entity the result is null.
		final Entity issue = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(user, "profile"), "lastCreated");
		return !EntityOperations.equals(issue, null) ?
				PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "project"), "shortName", String.class, null) :
				null;
	}

	private String evalLogin(Entity user)
	{
		// "<no user>" is the default for the login lookup, while email and full name default to
		// null.
		return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
	}

	private String evalEmail(Entity user)
	{
		return PrimitiveAssociationSemantics.get(user, "email", String.class, null);
	}

	private String evalFullName(Entity user)
	{
		return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
	}
}
