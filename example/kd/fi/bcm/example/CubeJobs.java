/*
 * Walks the cube jobs in order on the example model: it loads the model and extra rows, fills a
 * page sheet and saves it with MDDataHandleService, refreshes a second sheet of the same page,
 * prints the source marks, clears rows through saveDimensionDatas and splits a floating area into
 * its fixed parts. Every sheet builder goes through TemplateJobs.template and then adds page
 * dimensions, so each sheet has one registered data area, which position and dataCells read.
 * stored queries the cube directly after a step, so the printed map shows what that step wrote.
 * ExampleModel.load must run before loadData and before any supplier or dimension lookup.
 */
package kd.fi.bcm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.OlapServer;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * Save, refresh, source marks, clearing rows and fixed parts of a floating area.
 */
public final class CubeJobs {

    private static final String MODEL = ExampleModel.MODEL;

    /**
     * Dimensions whose members form the keys printed by stored, joined with "|" in this order.
     */
    private static final String[] COORDS = { "Account", "Currency", "Entity", "Process" };

    private CubeJobs() {
    }

    public static void run() {
        ExampleModel.load();
        loadData();
        // SubA's supplier is passed both as the org supplier and as the period supplier of the
        // save and refresh calls.
        OrgRelaMembSupplier subA = ExampleModel.supplier("SubA");
        ReportDataRefleshService refresh = new ReportDataRefleshService();

        System.out.println("== save: page Actual FY2026 M03 EC SubA EIRpt; rows Revenue, Cost, Note");
        SpreadManager sm = pageSheet("SubA", "EIRpt");
        // The three values land in B2, B3 and B4: Revenue 100 and Cost 40 as BigDecimal, and the
        // text "checked" for Note.
        enter(sm, 100, 40, "checked");
        System.out.println("save " + values(sm) + " -> " + MDDataHandleService.save(sm, MODEL, subA, subA) + ", cube " + stored(COORDS));

        System.out.println("== refresh of a new sheet with the same page");
        // A new sheet starts with empty data cells, so the printed values can come only from the
        // refresh.
        SpreadManager fresh = pageSheet("SubA", "EIRpt");
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh -> " + values(fresh));

        System.out.println("== source marks");
        for (Map<String, Object> style : refresh.getStyleCells(pageSheet("SubA", "EIRpt"), MODEL, subA, subA)) {
            // Each style entry is a map whose "range" value is printed as an Object array.
            System.out.println("text=" + style.get("text") + " range=" + Arrays.toString((Object[]) style.get("range")));
        }

        System.out.println("== clearing rows");
        // The first member of the AuditTrail dimension built with EntityInput, passed under index
        // 0 of the member map.
        IDimMember entityInput = ExampleModel.dimension("AuditTrail", "EntityInput").getMembers().get(0);
        System.out.println("saveDimensionDatas(Revenue) -> " + MDDataHandleService.saveDimensionDatas(sm,
                List.of(new Row(Map.of("Account", "Revenue", "AuditTrail", "EntityInput"))), List.of("Account"),
                Map.of(0, List.of(entityInput)), MODEL, subA, true) + ", cube " + stored(COORDS));

        System.out.println("== fixed parts of a floating area, corners as (col,row)");
        // Two dynamic row bands sit inside B2:E10; the printed result lists the parts of the area
        // outside them.
        PositionInfo area = new PositionInfo("B2:E10");
        area.getBasePoints().add(new BasePointInfo("B3:E4", false));
        area.getBasePoints().add(new BasePointInfo("B7:E8", false));
        System.out.println("dynamic rows B3:E4, B7:E8 in B2:E10 -> " + MDDataHandleService.parserFixPositionOfDynaArea(area));
    }

    /**
     * The extra data the jobs use: member associations, the exception org of CM043 and a closed period.
     */
    public static void loadData() {
        // Every row is tied to the model id; the association rows use member numbers, while the
        // period status row uses the ids from memberId.
        long model = ExampleModel.modelId();
        ExampleModel.row("bcm_assomember", "model", model, "dimension", "MyCompany", "member", "MyCompany", "assomember", "$ECur");
        ExampleModel.row("bcm_assomember", "model", model, "dimension", "AuditTrail", "member", "CWP", "assomember", "EntityInput");
        ExampleModel.row("bcm_exceptorg", "model", model, "config", "CM043", "org", "SubB");
        ExampleModel.row("bcm_periodstatus", "model", model, "entity", "SubA", "scenario", ExampleModel.memberId("Scenario", "Actual"),
                "year", ExampleModel.memberId("Year", "FY2025"), "period", ExampleModel.memberId("Period", "M01"),
                "datastatus", false);
    }

    /**
     * Sets a model configuration and forgets what this request cached of it.
     */
    public static void config(String number, boolean on) {
        // Deleting the model's rows with this number before inserting keeps a single setting per
        // number; without the delete the old row would stay beside the new one.
        QFilter filter = new QFilter("model", "=", ExampleModel.modelId());
        filter.and("number", "=", number);
        DeleteServiceHelper.delete("bcm_configsetting", filter.toArray());
        ExampleModel.row("bcm_configsetting", "model", ExampleModel.modelId(), "number", number, "value", on);
        // Both thread cache entries are dropped so later reads in the same thread load the new
        // value, not the one cached earlier.
        ThreadCache.remove(MODEL + number);
        ThreadCache.remove("assoMembInModel");
    }

    /**
     * A report template with its page members given as dimension/member pairs.
     */
    public static SpreadManager sheet(String[] page, IDimension[] rows, IDimension[] cols) {
        SpreadManager sm = TemplateJobs.template(rows, cols);
        // page holds dimension and member numbers in turn, so its length must be even; an odd
        // length makes page[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < page.length; i += 2) {
            sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension(page[i], page[i + 1]));
        }
        return sm;
    }

    /**
     * Page Actual, FY2026, M03, EC, the org and the process; rows Account(Revenue, Cost, Note); columns
     * AuditTrail(EntityInput). Its data area is B2:B4.
     */
    public static SpreadManager pageSheet(String org, String process) {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC", "Entity", org,
                "Process", process }, new IDimension[] { ExampleModel.dimension("Account", "Revenue", "Cost", "Note") },
                new IDimension[] { ExampleModel.dimension("AuditTrail", "EntityInput") });
    }

    /**
     * Page Actual, FY2026, M03, PC, SubA; rows Account(Revenue); columns Process(ERpt, CT).
     */
    public static SpreadManager processSheet() {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "PC", "Entity", "SubA" },
                new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Process", "ERpt", "CT") });
    }

    /**
     * Page Actual, FY2026, M03, ERpt; rows Entity(SubA, SubB) x Account(Revenue); columns Currency(EC, PC).
     */
    public static SpreadManager currencySheet() {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Process", "ERpt" },
                new IDimension[] { ExampleModel.dimension("Entity", "SubA", "SubB"), ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Currency", "EC", "PC") });
    }

    /**
     * The page of pageSheet plus MyCompany(MyCompany); rows Account(Revenue); columns AuditTrail(CWP).
     */
    public static SpreadManager myCompanySheet(String org) {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC", "Entity", org,
                "Process", "EIRpt", "MyCompany", "MyCompany" }, new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("AuditTrail", "CWP") });
    }

    /**
     * The templates here register a single area, so the first element of the position set is that
     * data area.
     */
    public static PositionInfo position(SpreadManager sm) {
        return sm.getAreaManager().getPostionInfoSet().iterator().next();
    }

    /**
     * Enters the values into the data cells, row by row, as a user edit; null leaves a cell alone.
     */
    public static void enter(SpreadManager sm, Object... values) {
        List<Cell> cells = dataCells(sm);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // Integers become BigDecimal; other values, such as the Note text, are set as
                // given. More values than data cells makes cells.get throw
                // IndexOutOfBoundsException.
                cells.get(i).setValue(values[i] instanceof Integer ? new BigDecimal((Integer) values[i]) : values[i]);
                // The flag marks the cell as a user edit; a null entry skips both the value and
                // the flag.
                cells.get(i).setChangeVal(true);
            }
        }
    }

    /**
     * The values of the data cells, row by row.
     */
    public static List<Object> values(SpreadManager sm) {
        List<Object> values = new ArrayList<>();
        dataCells(sm).forEach(c -> values.add(c.getValue()));
        return values;
    }

    /**
     * The cube's money values with the source of each, keyed by the members of the given dimensions.
     */
    public static Map<String, Object> stored(String... dims) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims);
        select.addMeasures(new String[] { "fmoney", "fsource" });
        Map<String, Object> values = new LinkedHashMap<>();
        // Each key is the cell's members in dims order joined by "|"; the value is fmoney followed
        // by the source number in parentheses when fsource is set, so a value of 100 with no
        // source prints as "100".
        OlapServer.select(MODEL, select).forEach((k, v) -> values.put(String.join("|", k),
                v[0] + (v[1] == null ? "" : "(" + OlapSourceEnum.getNumber(v[1]) + ")")));
        return values;
    }

    private static List<Cell> dataCells(SpreadManager sm) {
        // The A1 range becomes zero-based x (column) and y (row) bounds; for B2:B4 that is column
        // 1, rows 1 to 3, giving the Revenue, Cost and Note cells in that order.
        RangeModel area = new RangeModel(position(sm).getAreaRange());
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorRangeCells(area.getY_start(), area.getY_end(), area.getX_start(), area.getX_end(), cells::add);
        return cells;
    }
}
