// Stand-in for the host platform: the header of an OLAP save command.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed dimensions, row/column dimensions and measures of a save. Constant measures are
 * written beside every non-null value the command saves, without being listed as measures.
 */
public class SaveCommandInfo {

    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private final List<String> dimensions = new ArrayList<>();
    private final Map<String, Object> constMeasures = new LinkedHashMap<>();
    private String[] measures = new String[0];

    /** The live list: callers may remove entries. */
    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /** Appends a fixed dimension given as {name, member}. */
    public void addfixedDimension(String[] nameAndValue) {
        fixedDimensions.add(new FixedDimension(nameAndValue[0], nameAndValue[1]));
    }

    public void setMeasures(String[] measures) {
        this.measures = measures.clone();
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setDimensions(String[] dims) {
        setDimensions(Arrays.asList(dims));
    }

    public void setDimensions(List<String> dims) {
        dimensions.clear();
        dimensions.addAll(dims);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void addDimensions(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addConstMeasure(String measure, Object value) {
        constMeasures.put(measure, value);
    }

    public Map<String, Object> getConstMeasures() {
        return constMeasures;
    }
}
