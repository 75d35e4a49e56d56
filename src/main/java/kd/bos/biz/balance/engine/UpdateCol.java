/*
 * Holds a table name and two column lists, cover and occ, that are created on the first add. Each
 * getter call returns a fresh ArrayList copy. Callers therefore get an empty list before any add,
 * and changes to a returned list never reach this object.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;

public class UpdateCol {

    private String extTb;

    private List<String> coverCols;

    private List<String> occCols;

    public String getExtTb() {
        return extTb;
    }

    public void setExtTb(String extTb) {
        this.extTb = extTb;
    }

    public List<String> getCoverCols() {
        return coverCols == null ? new ArrayList() : new ArrayList(coverCols);
    }

    public UpdateCol() {
    }

    public UpdateCol(String extTb) {
        this.extTb = extTb;
    }

    public void addCoverCol(String col) {
        if (coverCols == null) {
            // Initial capacity is 8. Duplicates and null values are stored as given.
            coverCols = new ArrayList<>(8);
        }
        coverCols.add(col);
    }

    public List<String> getOccCols() {
        return occCols == null ? new ArrayList() : new ArrayList(occCols);
    }

    public void addOccCol(String col) {
        if (occCols == null) {
            occCols = new ArrayList<>(8);
        }
        occCols.add(col);
    }
}
