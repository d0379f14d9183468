/*
 * Defines the persistent entity type for notification settings, with a Jabber channel and an SMTP
 * channel that each have their own enable flag. run registers this instance under the entity type
 * name, so the static constructor can look it up later and create entities. getInstance instead
 * fetches a shared bean from the service locator. isPropertyRequired ties each channel's
 * connection fields to its flag, clear resets the fields, and the two check methods fill defaults
 * only for an enabled channel.
 */
package jetbrains.charisma.persistent;

public class NotificationsConfigImpl extends com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl {
    /**
     * Serves as the registration key in run, the lookup key in constructor and the type of new
     * entities, so all three must use this same string.
     */
    private static String __ENTITY_TYPE__ = "NotificationsConfig";

    /**
     * Must run before constructor, which fetches the instance registered under this type name and
     * calls _constructor on it.
     */
    public void run() {
        jetbrains.teamsys.dnq.runtime.util.DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected jetbrains.exodus.database.Entity _constructor(String _entityType_) {
        return super._constructor(_entityType_);
    }

    /**
     * Builds the message for a blocked delete caused by a named incoming link. Only the "sslKey"
     * link gets its own per-instance text, and every other link name gets a default violation.
     */
    @Override
    public com.jetbrains.teamsys.dnq.database.IncomingLinkViolation createIncomingLinkViolation(String name) {
        final String linkName = name;
        if ("sslKey".equals(linkName)) {
            return new com.jetbrains.teamsys.dnq.database.IncomingLinkViolation(linkName) {
                public java.util.Collection<String> getDescription() {
                    return createPerInstanceErrorMessage(new com.jetbrains.teamsys.dnq.database.MessageBuilder() {
                        public String build(Iterable<jetbrains.exodus.database.Entity> linkedEntities, jetbrains.exodus.database.Entity entity, boolean hasMore) {
                            return "SSL key for SMTP server configuration";
                        }
                    });
                }
            };
        }
        return new com.jetbrains.teamsys.dnq.database.IncomingLinkViolation(linkName);
    }

    /**
     * Each Jabber field is required just when enableJabber is true, and smtpFrom, smtpHost and
     * smtpPort just when enableSmtp is true. smtpLogin, smtpPassword and any other name return
     * false. For example, with enableSmtp true and enableJabber false, smtpHost is required but
     * jabberServer is not.
     */
    @Override
    public boolean isPropertyRequired(String name, jetbrains.exodus.database.Entity entity) {
        if (name.equals("jabberLogin"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
        if (name.equals("jabberPassword"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
        if (name.equals("jabberPort"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
        if (name.equals("jabberServer"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
        if (name.equals("smtpFrom"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
        if (name.equals("smtpHost"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
        if (name.equals("smtpPort"))
            return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
        return false;
    }

    /**
     * Turns both channels off and nulls their connection fields, including smtpLogin and
     * smtpPassword. The mailProtocol link is left unchanged.
     */
    public void clear(jetbrains.exodus.database.Entity entity) {
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "enableJabber", false, Boolean.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberServer", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberLogin", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberPassword", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberPort", null, Integer.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "enableSmtp", false, Boolean.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpFrom", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpHost", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpLogin", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpPassword", null, String.class);
        com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpPort", null, Integer.class);
    }

    /**
     * Does nothing unless SMTP is enabled. A port of zero or less becomes 25, and a missing
     * mailProtocol link is set to the SMTP protocol entity. Values that are already valid are
     * kept.
     */
    public void checkMailDeafults(jetbrains.exodus.database.Entity entity) {
        if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null).booleanValue()) {
            if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "smtpPort", Integer.class, null).intValue() <= 0) {
                com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpPort", Integer.valueOf(25), Integer.class);
            }
            if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(entity, "mailProtocol"), null)) {
                com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics.setToOne(entity, "mailProtocol", jetbrains.charisma.persistent.MailSendProtocolImpl.SMTP.get());
            }
        }
    }

    /**
     * Follows the same pattern for Jabber. An unset server gets a fixed default host, and a port
     * of zero or less, for example -1, becomes 5222.
     */
    public void checkJabberDefaults(jetbrains.exodus.database.Entity entity) {
        if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null).booleanValue()) {
            if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "jabberServer", String.class, null) == null) {
                com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberServer", "talk.google.com", String.class);
            }
            if (com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "jabberPort", Integer.class, null).intValue() <= 0) {
                com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberPort", Integer.valueOf(5222), Integer.class);
            }
        }
    }


    /**
     * Creates a new entity through the registered instance, so run must have been called first.
     */
    public static jetbrains.exodus.database.Entity constructor() {
        return ((jetbrains.charisma.persistent.NotificationsConfigImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
    /**
     * Returns the bean named "notificationsConfig" rather than creating an entity.
     */
    public static jetbrains.exodus.database.Entity getInstance() {
        return (jetbrains.exodus.database.Entity)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("notificationsConfig");
    }
}
