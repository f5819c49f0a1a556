// Stand-in for the host platform: a buffer of cell values to save to the OLAP server.
package kd.bos.olap.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * Cells keyed by one member per dimension (in the constructor's dimension order), with one
 * value per measure. A null value is kept: it means "clear this cell".
 */
public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<String, Map<MembersKey, Object>> values = new HashMap<>();
    private boolean fromQuery;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** Records (or overwrites) the value of a cell; the key is copied. */
    public void set(String[] memberKey, String measure, Object value) {
        values.computeIfAbsent(measure, m -> new LinkedHashMap<>()).put(new MembersKey(memberKey), value);
    }

    /** The (key, value) entries written for the measure, in insertion order, nulls included. */
    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        Iterator<Map.Entry<MembersKey, Object>> entries =
                values.getOrDefault(measure, new LinkedHashMap<>()).entrySet().iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public Pair<MembersKey, Object> next() {
                Map.Entry<MembersKey, Object> e = entries.next();
                return new Pair<>(e.getKey(), e.getValue());
            }

            @Override
            public void remove() {
                entries.remove();
            }
        };
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }
}
