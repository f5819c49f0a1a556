// Stand-in for the host platform: an OLAP select command.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dimensions to group on, the measures to return and per-dimension member filters. */
public class SelectCommandInfo {

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();

    public void addDims(String[] dims) {
        this.dims.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String[] measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    /** Appends a new filter item with its own copy of the members. */
    public void addFilter(String dimension, String[] members) {
        filter.add(new DimensionFilterItem(dimension, Arrays.asList(members)));
    }

    /** The live list of filter items. */
    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }
}
