/*
 * Turns a persisted tag entity into a search element with four attributes: its name, the names of
 * the groups it is shared with for viewing and for updating, and whether its owner has the
 * untag-on-resolve rule for it. Group and rule lookups go through the WatchFolderImpl instance
 * that DnqUtils returns for the entity under "WatchFolder". Null group names are left out of the
 * XML.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "search")
@XmlType(name = "Tag", propOrder = {"untagOnResolve", "updatableByGroup", "visibleForGroup", "name"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag
{
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "visibleForGroup")
	private String visibleForGroup;
	@XmlAttribute(name = "updatableByGroup")
	private String updatableByGroup;
	@XmlAttribute(name = "untagOnResolve")
	private boolean untagOnResolve;

	public String getName()
	{
		return name;
	}

	public String getVisibleForGroup()
	{
		return visibleForGroup;
	}

	public String getUpdatableByGroup()
	{
		return updatableByGroup;
	}

	public boolean getUntagOnResolve()
	{
		return untagOnResolve;
	}

	public Tag()
	{
	}

	public Tag(final Entity tag)
	{
		this.name = evalName(tag);
		this.visibleForGroup = evalVisibleForGroup(tag);
		this.updatableByGroup = evalUpdatableByGroup(tag);
		this.untagOnResolve = evalUntagOnResolve(tag);
	}

	private String evalName(Entity tag)
	{
		// "<noname>" is passed as the default value for the name property lookup.
		return PrimitiveAssociationSemantics.get(tag, "name", String.class, "<noname>");
	}

	private String evalVisibleForGroup(Entity tag)
	{
		// A null share group gives null. Otherwise the group's name is read, with "All Users" as
		// the default. The class instance and the share group are each looked up twice, once for
		// the test and once for the read.
		return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), null) ?
				null :
				PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), "name", String.class, "All Users");
	}

	private String evalUpdatableByGroup(Entity tag)
	{
		// Same pattern as evalVisibleForGroup, but with the update share group.
		return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), null) ?
				null :
				PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), "name", String.class, "All Users");
	}

	private boolean evalUntagOnResolve(Entity tag)
	{
		// Asks whether the tag's owner, read from the owner association, watches this tag with
		// RuleType.UNTAG_ON_RESOLVE; the result is primitive, so false is written too.
		return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isWatched(AssociationSemantics.<Entity>getToOne(tag, "owner"), RuleType.UNTAG_ON_RESOLVE, tag);
	}
}
