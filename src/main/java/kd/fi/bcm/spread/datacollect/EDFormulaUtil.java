/*
 * Handles extended-data sum formulas on sheet 0 in stages. checkSumFormula scans the cells and
 * records each formula's position and column code under SUMDATA. getSumColByModel keeps the codes
 * that belong to one extension model, getSumValue copies the totals from a query, and
 * fixSumValueToSm writes those totals into the formula cells. Because writing a total replaces the
 * formula text, the stored map is what carries formulas across repeated runs. Positions travel as
 * A1 strings, built by toPos and parsed back through ExcelUtils.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 拓展数据合计公式。合计公式写在单元格的值中，形如"=EXTSUM(amount)"，括号内为拓展列编码；
 * 公式单元格合计表页上各拓展区域该列的全部数据。
 */
public final class EDFormulaUtil {

    /**
     * 表页0的用户对象：公式单元格位置（如"C10"） -> 合计的拓展列编码
     */
    public static final String SUMDATA = "extsumdata";

    /**
     * The pattern is anchored and case-insensitive, and it allows spaces after = and around the
     * code but none inside it, so "=extsum( amount )" captures amount while "=EXTSUM(a b)" does
     * not match.
     */
    private static final Pattern SUM_FORMULA = Pattern.compile("^=\\s*EXTSUM\\(\\s*([^()\\s]+)\\s*\\)$", Pattern.CASE_INSENSITIVE);

    private EDFormulaUtil() {
    }

    /**
     * 查找表页0中的合计公式并记入SUMDATA；已记录的公式保留（写回合计后单元格的值不再是公式）
     */
    @SuppressWarnings("unchecked")
    public static void checkSumFormula(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        Map<String, String> sumdata = new LinkedHashMap<>(4);
        // Starting from the stored map keeps positions whose cells now hold totals; a formula
        // found again at the same position overwrites its entry.
        if (sheet.getUserObject(SUMDATA) != null) {
            sumdata.putAll((Map<String, String>) sheet.getUserObject(SUMDATA));
        }
        // A null range with create false visits only existing cells, so the scan never adds cells
        // or grows the sheet.
        sheet.iteratorRangeCells(null, false, cell -> {
            if (cell.getValue() instanceof String) {
                Matcher m = SUM_FORMULA.matcher(((String) cell.getValue()).trim());
                if (m.matches()) {
                    sumdata.put(toPos(cell.getRow(), cell.getCol()), m.group(1));
                }
            }
        });
        // An empty result is not stored, so the user object stays absent rather than empty.
        if (!sumdata.isEmpty()) {
            sheet.putUserObject(SUMDATA, sumdata);
        }
    }

    /**
     * 合计公式中属于该拓展模型字段的列
     */
    public static Set<String> getSumColByModel(Map<String, String> sumdata, String datamodel) {
        Set<String> fieldNumbers = new HashSet<>(8);
        // Every model with that number contributes its field numbers; if no model is found, the
        // set is empty and so is the result.
        for (DynamicObject dy : QueryServiceHelper.query(ExtendsModel.ENTITY, "id", new QFilter[] { new QFilter("number", "=", datamodel) })) {
            new ExtendsModel(dy.getLong("id")).getFieldEntry().forEach(f -> fieldNumbers.add(f.getNumber()));
        }
        // Copies the distinct column codes before retainAll, so the caller's sumdata is left
        // untouched.
        Set<String> cols = new HashSet<>(sumdata.values());
        cols.retainAll(fieldNumbers);
        return cols;
    }

    /**
     * 查询算出的合计：拓展列编码 -> 合计值
     */
    public static Map<String, BigDecimal> getSumValue(EdQueryComInfo comInfo) {
        // Returns a new HashMap, so callers can change it without touching the map that
        // getSumValues returned.
        return new HashMap<>(comInfo.getSumValues());
    }

    /**
     * 把合计写入公式单元格；sumvalues的键为"列编码|区域范围"，同列各区域相加。没有该列合计的公式单元格不变。
     */
    public static void fixSumValueToSm(SpreadManager sm, Map<String, String> sumdata, Map<String, BigDecimal> sumvalues) {
        if (sumdata == null) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        for (Entry<String, String> formula : sumdata.entrySet()) {
            BigDecimal total = null;
            for (Entry<String, BigDecimal> sum : sumvalues.entrySet()) {
                // The prefix includes the "|" separator, so code "amt" does not pick up keys for
                // "amount"; e.g. "amt|B3:D8"=10 and "amt|B12:D15"=5 total 15, and null values are
                // skipped.
                if (sum.getKey().startsWith(formula.getValue() + "|") && sum.getValue() != null) {
                    total = total == null ? sum.getValue() : total.add(sum.getValue());
                }
            }
            if (total != null) {
                // pos2Y gives the row and pos2X the column, in the order getCell(row, col)
                // expects.
                sheet.getCell(ExcelUtils.pos2Y(formula.getKey()), ExcelUtils.pos2X(formula.getKey())).setValue(total);
            }
        }
    }

    private static String toPos(int row, int col) {
        StringBuilder letters = new StringBuilder();
        // Bijective base-26: col 0 gives A, 25 gives Z, 26 gives AA and 27 gives AB, so row 9, col
        // 2 gives "C10", the inverse of ExcelUtils.
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.toString() + (row + 1);
    }
}
