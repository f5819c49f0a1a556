// Stand-in for the host platform: a select filter restricting one dimension to some members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DimensionFilterItem {

    private final String name;
    private final List<String> values;

    /** The members are copied into the item's own list. */
    public DimensionFilterItem(String name, Collection<String> values) {
        this.name = name;
        this.values = new ArrayList<>(values);
    }

    public String getName() {
        return name;
    }

    /** The item's own live list; changes are seen by the query. */
    public List<String> getValues() {
        return values;
    }
}
