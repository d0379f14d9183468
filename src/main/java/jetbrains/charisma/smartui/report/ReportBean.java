/*
 * A flat snapshot of a report's settings. It maps to XML as a timeReport element with each field
 * as an attribute, and it reads JSON while ignoring unknown properties. The Entity constructor
 * fills every field from a report through the eval helpers. TimeReport-only fields (from, to,
 * groupBy) and IssueReport-only fields (axes, sort orders) stay null for other report kinds. The
 * no-arg constructor serves deserialization, and MatrixReportRenderingSettings.unmarshal reads the
 * getters to write the values back onto an entity.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * propOrder names all twelve properties, in reverse of their declaration order.
 */
@XmlRootElement(name = "timeReport")
@XmlType(name = "ReportBean", propOrder = {
        "ySortOrder",
        "xSortOrder",
        "yAxis",
        "xAxis",
        "groupBy",
        "to",
        "from",
        "ownerLogin",
        "folderName",
        "folderId",
        "query",
        "name"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportBean {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "query")
    private String query;
    @XmlAttribute(name = "folderId")
    private String folderId;
    @XmlAttribute(name = "folderName")
    private String folderName;
    @XmlAttribute(name = "ownerLogin")
    private String ownerLogin;
    @XmlAttribute(name = "from")
    private Long from;
    @XmlAttribute(name = "to")
    private Long to;
    @XmlAttribute(name = "groupBy")
    private String groupBy;
    @XmlAttribute(name = "xAxis")
    private String xAxis;
    @XmlAttribute(name = "yAxis")
    private String yAxis;
    @XmlAttribute(name = "xSortOrder")
    private String xSortOrder;
    @XmlAttribute(name = "ySortOrder")
    private String ySortOrder;

    public ReportBean() {
    }

    // Each eval helper reads one value from the entity, so the bean holds plain copies and does
    // not follow later changes to the report.
    public ReportBean(Entity report) {
        this.name = evalName(report);
        this.query = evalQuery(report);
        this.folderId = evalFolderId(report);
        this.folderName = evalFolderName(report);
        this.ownerLogin = evalOwnerLogin(report);
        this.from = evalFrom(report);
        this.to = evalTo(report);
        this.groupBy = evalGroupBy(report);
        this.xAxis = evalXAxis(report);
        this.yAxis = evalYAxis(report);
        this.xSortOrder = evalXSortOrder(report);
        this.ySortOrder = evalYSortOrder(report);
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getOwnerLogin() {
        return ownerLogin;
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getXAxis() {
        return xAxis;
    }

    public String getYAxis() {
        return yAxis;
    }

    public String getXSortOrder() {
        return xSortOrder;
    }

    public String getYSortOrder() {
        return ySortOrder;
    }

    private String evalName(Entity r) {
        return PrimitiveAssociationSemantics.get(r, "name", String.class, null);
    }

    private String evalQuery(Entity r) {
        return PrimitiveAssociationSemantics.get(r, "query", String.class, null);
    }

    private String evalFolderId(Entity r) {
        // The fully qualified folder id is what unmarshal later hands to IssueFolderImpl.findById.
        return SpecialFolders.getFqFolderId(AssociationSemantics.getToOne(r, "folder"));
    }

    private String evalFolderName(Entity r) {
        // "Everything" is passed to SpecialFolders.getDisplayName as the fallback name.
        return SpecialFolders.getDisplayName(AssociationSemantics.getToOne(r, "folder"), "Everything");
    }

    private String evalOwnerLogin(Entity r) {
        // The owner's login falls back to the literal "<no user>" through the default argument of
        // PrimitiveAssociationSemantics.get.
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(r, "owner"), "login", String.class, "<no user>");
    }

    private Long evalFrom(Entity r) {
        // Only TimeReport entities carry from and to. The value is cast to Long, and any other
        // report kind gets null.
        return DnqUtils._instanceOf(r, "TimeReport") ? (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(r, "TimeReport"), "from", null) : null;
    }

    private Long evalTo(Entity r) {
        return DnqUtils._instanceOf(r, "TimeReport") ? (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(r, "TimeReport"), "to", null) : null;
    }

    private String evalGroupBy(Entity r) {
        // groupBy holds the name of the linked grouping entity, not the entity itself.
        return DnqUtils._instanceOf(r, "TimeReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(r, "TimeReport"), "groupBy"), "name", String.class, null) : null;
    }

    private String evalXAxis(Entity r) {
        // The axis is read as its field's presentation text, the same text unmarshal compares
        // against BaseField.getPresentation. A bean made here therefore maps back to the same axis
        // while that field stays accessible to the user.
        return DnqUtils._instanceOf(r, "IssueReport") ? ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "xReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "xReportAxis")).getPresentation() : null;
    }

    private String evalYAxis(Entity r) {
        return DnqUtils._instanceOf(r, "IssueReport") ? ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "yReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "yReportAxis")).getPresentation() : null;
    }

    private String evalXSortOrder(Entity r) {
        // Sort orders are stored by name, which unmarshal resolves back through a name lookup on
        // IssueReportSortOrder.
        return DnqUtils._instanceOf(r, "IssueReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "xSortOrder"), "name", String.class, null) : null;
    }

    private String evalYSortOrder(Entity r) {
        return DnqUtils._instanceOf(r, "IssueReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(r, "IssueReport"), "ySortOrder"), "name", String.class, null) : null;
    }
}
