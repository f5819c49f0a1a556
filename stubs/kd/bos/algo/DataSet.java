// Stand-in for the host platform: the rows of a query, with named fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSet {

    private final String[] fields;
    private final List<Object[]> rows;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields.clone();
        this.rows = new ArrayList<>(rows);
    }

    public String[] getFields() {
        return fields.clone();
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int size() {
        return rows.size();
    }
}
