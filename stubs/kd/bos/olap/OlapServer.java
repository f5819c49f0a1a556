// Stand-in for the host platform: the in-memory OLAP server, one cube per cube number.
package kd.bos.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kotlin.Pair;

/** Each cube maps a cell's coordinates (dimension to member) to its measure values. */
public class OlapServer {

    private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new HashMap<>();

    /**
     * Writes every entry of the cell set, keyed with the cell set's own dimension order and
     * merged with the command's fixed dimensions. A null value removes the whole cell.
     */
    public static synchronized void save(String cube, SaveCommandInfo info, CellSet cellSet) {
        Map<Map<String, String>, Map<String, Object>> cells = CUBES.computeIfAbsent(cube, c -> new LinkedHashMap<>());
        String[] dims = cellSet.getDimensions();
        for (String measure : cellSet.getMeasures()) {
            Iterator<Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(measure);
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                Map<String, String> coords = new TreeMap<>();
                for (FixedDimension fixed : info.getFixedDimensions()) {
                    coords.put(fixed.getName(), fixed.getValue());
                }
                MembersKey key = entry.getFirst();
                for (int i = 0; i < Math.min(dims.length, key.size()); i++) {
                    coords.put(dims[i], key.get(i));
                }
                if (entry.getSecond() == null) {
                    cells.remove(coords);
                } else {
                    Map<String, Object> values = cells.computeIfAbsent(coords, c -> new LinkedHashMap<>());
                    values.put(measure, entry.getSecond());
                    values.putAll(info.getConstMeasures());
                }
            }
        }
    }

    /**
     * The cells passing every filter, grouped on the selected dimensions (in first-seen order),
     * with one value per selected measure: numbers summed as BigDecimal, other values the last
     * non-null one seen.
     */
    public static synchronized Map<List<String>, Object[]> select(String cube, SelectCommandInfo info) {
        Map<List<String>, Object[]> result = new LinkedHashMap<>();
        List<String> measures = info.getMeasures();
        for (Map.Entry<Map<String, String>, Map<String, Object>> cell
                : CUBES.getOrDefault(cube, Map.of()).entrySet()) {
            Map<String, String> coords = cell.getKey();
            if (!passes(coords, info.getFilter())) {
                continue;
            }
            List<String> group = new ArrayList<>();
            for (String dim : info.getDims()) {
                if (!coords.containsKey(dim)) {
                    group = null;
                    break;
                }
                group.add(coords.get(dim));
            }
            if (group == null) {
                continue;
            }
            Object[] row = result.computeIfAbsent(Collections.unmodifiableList(group), g -> new Object[measures.size()]);
            for (int j = 0; j < measures.size(); j++) {
                Object value = cell.getValue().get(measures.get(j));
                if (value instanceof Number) {
                    BigDecimal sum = row[j] instanceof BigDecimal ? (BigDecimal) row[j] : BigDecimal.ZERO;
                    row[j] = sum.add(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
                } else if (value != null) {
                    row[j] = value;
                }
            }
        }
        return result;
    }

    private static boolean passes(Map<String, String> coords, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem item : filters) {
            if (!coords.containsKey(item.getName()) || !item.getValues().contains(coords.get(item.getName()))) {
                return false;
            }
        }
        return true;
    }

    /** Empties all cubes. */
    public static synchronized void reset() {
        CUBES.clear();
    }
}
