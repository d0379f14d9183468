/*
 * Holds a computed matrix: the columns of each axis, a count and a query string for every cell,
 * and the filter text of each axis. Cells are addressed by each Column's index field, x first, so
 * counts[i][j] is the cell where the x column with index i meets the y column with index j. The
 * rendering settings and templates read it back from a report's saved data by casting.
 */
package jetbrains.charisma.smartui.report;

import java.io.Serializable;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class MatrixReportData implements Serializable {
    private static final long serialVersionUID = 42L;
    private Column[] xCols;
    private Column[] yCols;
    private int[][] counts;
    private String[][] queryStrings;
    private String xFilter;
    private String yFilter;

    public MatrixReportData() {
    }

    public MatrixReportData(Column[] xCols, Column[] yCols, int[][] counts, String[][] queryStrings, String xFilter, String yFilter) {
        this.xCols = xCols;
        this.yCols = yCols;
        this.counts = counts;
        this.queryStrings = queryStrings;
        this.xFilter = xFilter;
        this.yFilter = yFilter;
    }

    /**
     * A Column whose index lies outside the arrays throws ArrayIndexOutOfBoundsException; the
     * column lists and the arrays must agree in size.
     */
    public int getCount(Column x, Column y) {
        return counts[x.index][y.index];
    }

    public String getQuery(Column x, Column y) {
        return queryStrings[x.index][y.index];
    }

    /**
     * Null and zero-length column arrays both count as empty.
     */
    public boolean xParamsNotEmpty() {
        return xCols != null && xCols.length > 0;
    }

    public boolean yParamsNotEmpty() {
        return yCols != null && yCols.length > 0;
    }

    /**
     * Adds no null check of its own; callers should test xParamsNotEmpty or yParamsNotEmpty first.
     */
    public Iterable<Column> getXColumns() {
        return Sequence.fromArray(xCols);
    }

    public Iterable<Column> getYColumns() {
        return Sequence.fromArray(yCols);
    }

    public String getXFilter() {
        return xFilter;
    }

    public String getYFilter() {
        return yFilter;
    }
}
