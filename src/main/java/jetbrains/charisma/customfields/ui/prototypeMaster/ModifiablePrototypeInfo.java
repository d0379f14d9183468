package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;

/**
 * What the prototype wizard collected: the type, name, aliases, visibility, whether the field is
 * private, and the edited defaults.
 */
public class ModifiablePrototypeInfo {
  private final CustomFieldType type;
  private final String prototypeName;
  private final String aliases;
  private final Boolean visibility;
  private final boolean privateField;
  private final ModifiablePrototypeInfo.DefaultsInfo defaultsInfo;

  public ModifiablePrototypeInfo(CustomFieldType type, String prototypeName, String aliases, Boolean visibility, boolean privateField, ModifiablePrototypeInfo.DefaultsInfo defaultsInfo) {
    this.type = type;
    this.prototypeName = prototypeName;
    this.aliases = aliases;
    this.visibility = visibility;
    this.privateField = privateField;
    this.defaultsInfo = defaultsInfo;
  }

  public CustomFieldType getType() {
    return type;
  }

  public String getTypeName() {
    return type.getName();
  }

  public String getPrototypeName() {
    return prototypeName;
  }

  public String getAliases() {
    return aliases;
  }

  public Boolean getVisibility() {
    return visibility;
  }

  public ModifiablePrototypeInfo.DefaultsInfo getDefaultsInfo() {
    return defaultsInfo;
  }

  /**
   * A private field may be set only by users who may update private fields.
   */
  public void setPrivacy(Entity prototype) {
    DirectedAssociationSemantics.setToOne(prototype, "writePermission", (privateField ?
      PermissionImpl.PRIVATE_UPDATE_ISSUE.get() :
      PermissionImpl.UPDATE_ISSUE.get()
    ));
  }

  public interface DefaultsInfo {
    /**
     * Throws when the prototype may not be attached to new projects as chosen.
     */
    void checkAutoAttachedConstraints() throws MasterException;

    Boolean getAutoAttached();

    Entity getEditedDefaults();
  }
}
