/*
 * Refreshes a spreadsheet report from the multidimensional data store. Each entry point first
 * resolves special period or fiscal-year variables through the period supplier. It then queries
 * cell values with MDDataHandleService and writes them back into the SpreadManager, so the query
 * result is what feeds the update. refleshByPosition narrows the variable handling and query to a
 * position and the write-back to a range. getStyleCells runs the same steps with a flag set on the
 * first sheet's user object, then groups the returned cells by data source into style parameter
 * maps used to highlight them.
 */
package kd.fi.bcm.spread.domain.view.builder;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * 报表数据刷新服务
 */
public class ReportDataRefleshService implements IReportDataRefleshService {

    /**
     * Passes null for both the position and the range, where refleshByPosition passes its own.
     * Returns true unconditionally, so the result does not tell whether any cell value changed.
     */
    @Override
    public boolean reflesh(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {

        // 处理周期类型特殊变量
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);

        //查询数据库并回写数据
        Map<String, Map<String, Object>> cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier);
        // 更新cellSets的值
        MDDataHandleService.updateCellValues(sm, null, cellSets, orgSupplier);

        return true;

    }

    /**
     * The position limits both the special-variable handling and the query, while rangeModel is
     * handed only to the write-back step.
     */
    public boolean refleshByPosition(SpreadManager sm, PositionInfo pos, RangeModel rangeModel, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {

        // 处理周期类型特殊变量
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, pos);

        //查询数据库并回写数据
        Map<String, Map<String, Object>> cellSets = MDDataHandleService.query(sm, pos, cubecatalog, orgSupplier, periodSupplier);

        // 更新cellSets的值
        MDDataHandleService.updateCellValues(sm, rangeModel, cellSets, orgSupplier);
        return true;

    }

    /**
     * 获取数据的单元格，用于着色标记
     */
    public List<Map<String, Object>> getStyleCells(SpreadManager sm, String cubecatalog,
                                                   IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        // 标识数据源下载
        sm.getBook().getSheet(0).getUserObject().put("issource", true);
        // 处理周期类型特殊变量
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
        //查询数据库并回写数据
        Map<String, Map<String, Object>> cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier);
        // 更新cellSets的值
        Table<Integer, Integer, Object> cells = MDDataHandleService.updateCellValues(sm, null, cellSets, orgSupplier, Boolean.TRUE);
        // 移除标识
        sm.getBook().getSheet(0).getUserObject().remove("issource");
        // An empty result table gives null, not an empty list, so callers must check for null.
        if (!cells.isEmpty()) {
            // 格式：{OlapSourceEnum:[Pair(r,c)]}
            Map<String, List<Pair<Integer, Integer>>> valuemaps = analyCells(cells);
            List<Map<String, Object>> parameters = new ArrayList<>(valuemaps.size());
            for (Map.Entry<String, List<Pair<Integer, Integer>>> valuemap : valuemaps.entrySet()) {
                // One parameter map is built per data-source key, carrying the ranges, visibility,
                // label text, colors and pos entry.
                Map<String, Object> parameter = new HashMap<>(6);
                List<Map<String, Integer>> rangedetails = new ArrayList<>(valuemap.getValue().size());
                valuemap.getValue().forEach(rc -> {
                    // Each cell becomes its own 1x1 range with rc and cc set to 1, so cells (3,4)
                    // and (3,5) from the same source give two entries rather than one merged
                    // range.
                    Map<String, Integer> rangedetail = new HashMap<>(4);
                    rangedetail.put("r", rc.p1);
                    rangedetail.put("c", rc.p2);
                    rangedetail.put("rc", 1);
                    rangedetail.put("cc", 1);
                    rangedetails.add(rangedetail);
                });

                // The range list is turned into an array of maps before it is stored.
                parameter.put("range", rangedetails.toArray());
                parameter.put("vi", true);
                parameter.put("text", valuemap.getKey());

                // 蓝色背景、白色字体
                parameter.put("bc", "#5582f3");
                parameter.put("fc", "white");
                parameter.put("pos", new int[] {3});

                parameters.add(parameter);
            }
            return parameters;
        }
        return null;

    }

    /**
     * 按数据来源分类单元格
     */
    private static Map<String, List<Pair<Integer, Integer>>> analyCells(Table<Integer, Integer, Object> cells) {
        // Cells are grouped by the text that OlapSourceEnum.getNumber returns for their value, so
        // cells whose values map to the same number share one list of (row, column) pairs. The
        // order of the lists follows the table's cell iteration.
        Map<String, List<Pair<Integer, Integer>>> maps = new HashMap<>();
        cells.cellSet().forEach(c -> {
            Object value = c.getValue();
            String text = OlapSourceEnum.getNumber(value);
            maps.computeIfAbsent(text, k -> new ArrayList<>()).add(Pair.onePair(c.getRowKey(), c.getColumnKey()));
        });

        return maps;
    }

}
