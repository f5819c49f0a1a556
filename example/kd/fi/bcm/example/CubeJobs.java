package kd.fi.bcm.example;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.OlapServer;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * J4 save, J5 refresh, J6 source marks, J7 clearing rows and J8 fixed parts of a floating area.
 */
public final class CubeJobs {

    private static final String MODEL = ExampleModel.MODEL;

    private static final String[] COORDS = { "Account", "Currency", "Entity", "Process" };

    private CubeJobs() {
    }

    public static void run() {
        ExampleModel.load();
        loadData();
        OrgRelaMembSupplier subA = ExampleModel.supplier("SubA");
        ReportDataRefleshService refresh = new ReportDataRefleshService();

        System.out.println("== J4/J5 page Actual FY2026 M03 EC SubA EIRpt; rows Account; cols AuditTrail");
        SpreadManager sm = pageSheet("SubA", "EIRpt");
        enter(sm, 100, 40, "checked");
        System.out.println("save -> " + MDDataHandleService.save(sm, MODEL, subA, subA) + ", entered " + values(sm));
        System.out.println("cube " + stored(COORDS));
        SpreadManager fresh = pageSheet("SubA", "EIRpt");
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh -> " + values(fresh) + " (page entity asked as "
                + fresh.getFilter().getPageDomain().getDimensions().get(4).getMembers().get(0).getPar_SonNum() + ")");
        fresh = pageSheet("SubA", "EIRpt");
        refresh.refleshByPosition(fresh, position(fresh), new RangeModel("B2:B3"), MODEL, subA, subA);
        System.out.println("refleshByPosition(B2:B3) -> " + values(fresh));

        System.out.println("== J4/J5 page PC SubA; cols Process(ERpt, CT): real process, relation entity for CT");
        OlapServer.reset();
        sm = processSheet();
        enter(sm, 55, -5);
        System.out.println("save -> " + MDDataHandleService.save(sm, MODEL, subA, subA, false) + ", cube "
                + stored("Account", "Process", "Currency", "Entity"));
        fresh = processSheet();
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh -> " + values(fresh));
        fresh = processSheet();
        List<Map<String, Set<String>>> colLists = new ArrayList<>();
        colLists.add(Map.of("Process", new LinkedHashSet<>(List.of("CT"))));
        colLists.add(Map.of("Process", new LinkedHashSet<>(List.of("ERpt"))));
        fresh.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(colLists));
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh with colDimMemListforolap [CT], [ERpt] -> " + values(fresh));

        System.out.println("== J4/J5 rows Entity(SubA, SubB) x Account; cols Currency(EC, PC); page process ERpt");
        OlapServer.reset();
        sm = currencySheet();
        enter(sm, 1, 2, 3, 4);
        System.out.println("save -> " + MDDataHandleService.save(sm, MODEL, subA, subA) + ", cube "
                + stored("Entity", "Account", "Currency", "Process"));
        fresh = currencySheet();
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh -> " + values(fresh));

        System.out.println("== J4/J5 special variables, current FY2026 M03");
        OlapServer.reset();
        sm = sheet(new String[] { "Entity", "SubA", "Scenario", "Actual", "Currency", "EC", "Process", "EIRpt" },
                new IDimension[] { ExampleModel.dimension("Account", "Revenue"), ExampleModel.dimension("Year", "FY2025", "FY2026") },
                new IDimension[] { ExampleModel.dimension("Period", "M02", "M03") });
        enter(sm, 252, 253, 262, 0);
        System.out.println("save FY2025/FY2026 x M02/M03 -> " + MDDataHandleService.save(sm, MODEL, subA, subA));
        sm = SpecialVarJobs.specialTemplate();
        enter(sm, 263, 999, 999, 999);
        System.out.println("save(.., periodSupplier) of CurrentYear|LastYear x CurrentPeriod|LastPeriod " + values(sm) + " -> "
                + MDDataHandleService.save(sm, MODEL, subA, subA, subA) + " (LastYear/LastPeriod cells are not saved), cube "
                + stored("Year", "Period"));
        fresh = SpecialVarJobs.specialTemplate();
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh CurrentYear|LastYear x CurrentPeriod|LastPeriod -> " + values(fresh));
        sm = periodSheet();
        enter(sm, 3, 4);
        MDDataHandleService.save(sm, MODEL, subA, subA);
        config("isOnlyShowBefCurPeriod", true);
        fresh = periodSheet();
        fresh.getBook().getSheet(0).putUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD, true);
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("saved M03, M04 = " + values(sm) + "; isOnlyShowBefCurPeriod reflesh -> " + values(fresh));
        config("isOnlyShowBefCurPeriod", false);

        System.out.println("== J4 rules");
        saveRules(subA);

        System.out.println("== J6 source marks");
        OlapServer.reset();
        sm = pageSheet("SubA", "EIRpt");
        enter(sm, 100, 40, null);
        MDDataHandleService.save(sm, MODEL, subA, subA);
        sm = pageSheet("SubA", "EIRpt");
        enter(sm, null, null, "by M2");
        ThreadCache.put(MDDataHandleService.SAVEOLAPENUMKEY, OlapSourceEnum.M2);
        MDDataHandleService.save(sm, MODEL, subA, subA);
        ThreadCache.remove(MDDataHandleService.SAVEOLAPENUMKEY);
        for (Map<String, Object> style : refresh.getStyleCells(pageSheet("SubA", "EIRpt"), MODEL, subA, subA)) {
            System.out.println("text=" + style.get("text") + " range=" + Arrays.toString((Object[]) style.get("range"))
                    + " bc=" + style.get("bc") + " fc=" + style.get("fc"));
        }
        System.out.println("nothing saved for SubB -> " + refresh.getStyleCells(pageSheet("SubB", "EIRpt"), MODEL,
                ExampleModel.supplier("SubB"), subA));

        System.out.println("== J7 clearing rows");
        sm = pageSheet("SubA", "EIRpt");
        IDimMember entityInput = ExampleModel.dimension("AuditTrail", "EntityInput").getMembers().get(0);
        System.out.println("saveDimensionDatas(Revenue) -> " + MDDataHandleService.saveDimensionDatas(sm,
                List.of(new Row(Map.of("Account", "Revenue", "AuditTrail", "EntityInput"))), List.of("Account"),
                Map.of(0, List.of(entityInput)), MODEL, subA, true));
        sm.getAreaManager().addDelDynaVal(position(sm), new String[] { "Cost", "EntityInput" }, null);
        System.out.println("save with Cost's row deleted -> " + MDDataHandleService.save(sm, MODEL, subA, subA));
        fresh = pageSheet("SubA", "EIRpt");
        refresh.reflesh(fresh, MODEL, subA, subA);
        System.out.println("reflesh -> " + values(fresh));

        System.out.println("== J8 fixed parts of a floating area, corners as (col,row)");
        PositionInfo area = new PositionInfo("B2:E10");
        System.out.println("fixed area B2:E10 -> " + MDDataHandleService.parserFixPositionOfDynaArea(area));
        area.getBasePoints().add(new BasePointInfo("B3:E4", false));
        area.getBasePoints().add(new BasePointInfo("B7:E8", false));
        System.out.println("dynamic rows B3:E4, B7:E8 in B2:E10 -> " + MDDataHandleService.parserFixPositionOfDynaArea(area));
        area = new PositionInfo("B2:H5");
        area.getBasePoints().add(new BasePointInfo("C2:D5", true));
        System.out.println("dynamic columns C2:D5 in B2:H5 -> " + MDDataHandleService.parserFixPositionOfDynaArea(area));
        ThreadCache.clear();
    }

    private static void saveRules(OrgRelaMembSupplier subA) {
        OlapServer.reset();
        SpreadManager sm = sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "PC",
                "Process", "EIRpt" }, new IDimension[] { ExampleModel.dimension("Entity", "Group"),
                        ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("AuditTrail", "EntityInput") });
        enter(sm, 1);
        try {
            MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("Group"), null);
        } catch (KDBizException e) {
            System.out.println("PC of the root org Group refused: " + e.getMessage());
        }
        config("CM012", true);
        sm = pageSheet("SubA", "EIRpt");
        ((DimMember) sm.getFilter().getPageDomain().getDimensions().get(1).getMembers().get(0)).setNumber("FY2025");
        ((DimMember) sm.getFilter().getPageDomain().getDimensions().get(2).getMembers().get(0)).setNumber("M01");
        enter(sm, 5, 6, null);
        System.out.println("CM012 on, FY2025 M01 closed for SubA: save -> " + MDDataHandleService.save(sm, MODEL, subA, subA)
                + ", cube " + stored(COORDS));
        config("CM012", false);

        config("CM043", true);
        ThreadCache.put("orgnum", "SubA");
        sm = myCompanySheet("SubA");
        enter(sm, 7);
        System.out.println("CM043 on, org SubA: save -> " + MDDataHandleService.save(sm, MODEL, subA, subA) + ", cube "
                + stored("Account", "AuditTrail", "MyCompany", "Entity"));
        OlapServer.reset();
        ThreadCache.put("orgnum", "SubB");
        sm = myCompanySheet("SubB");
        enter(sm, 8);
        MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("SubB"), null);
        System.out.println("CM043 on, exception org SubB: cube " + stored("Account", "AuditTrail", "MyCompany", "Entity"));
        config("CM043", false);
        ThreadCache.remove("orgnum");

        config("isSaveConInput", true);
        for (String text : new String[] { "draft", "final" }) {
            sm = sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC", "Entity", "Group",
                    "Process", "ERAdj" }, new IDimension[] { ExampleModel.dimension("Account", "Note") },
                    new IDimension[] { ExampleModel.dimension("AuditTrail", "CWP") });
            enter(sm, text);
            MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("Group"), null);
            List<String> records = new ArrayList<>();
            for (DynamicObject r : QueryServiceHelper.query("bcm_datacoverrecord", "org,currency,json,data", null)) {
                Map<?, ?> json = JSON.parseObject(r.getString("json"));
                records.add(r.getString("org") + "/" + r.getString("currency") + "/" + json.get("Process") + "/"
                        + json.get("AuditTrail") + "=" + r.getString("data"));
            }
            System.out.println("isSaveConInput, Group ERAdj Note '" + text + "' -> records " + records);
        }
        config("isSaveConInput", false);
    }

    /**
     * The extra data the jobs use: member associations, the exception org of CM043 and a closed period.
     */
    public static void loadData() {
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
        QFilter filter = new QFilter("model", "=", ExampleModel.modelId());
        filter.and("number", "=", number);
        DeleteServiceHelper.delete("bcm_configsetting", filter.toArray());
        ExampleModel.row("bcm_configsetting", "model", ExampleModel.modelId(), "number", number, "value", on);
        ThreadCache.remove(MODEL + number);
        ThreadCache.remove("assoMembInModel");
    }

    /**
     * A report template with its page members given as dimension/member pairs.
     */
    public static SpreadManager sheet(String[] page, IDimension[] rows, IDimension[] cols) {
        SpreadManager sm = TemplateJobs.template(rows, cols);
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

    private static SpreadManager periodSheet() {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Currency", "EC", "Entity", "SubA", "Process", "EIRpt" },
                new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Period", "M03", "M04") });
    }

    /**
     * The page of pageSheet plus MyCompany(MyCompany); rows Account(Revenue); columns AuditTrail(CWP).
     */
    public static SpreadManager myCompanySheet(String org) {
        return sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC", "Entity", org,
                "Process", "EIRpt", "MyCompany", "MyCompany" }, new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("AuditTrail", "CWP") });
    }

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
                cells.get(i).setValue(values[i] instanceof Integer ? new BigDecimal((Integer) values[i]) : values[i]);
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
        OlapServer.select(MODEL, select).forEach((k, v) -> values.put(String.join("|", k),
                v[0] + (v[1] == null ? "" : "(" + OlapSourceEnum.getNumber(v[1]) + ")")));
        return values;
    }

    private static List<Cell> dataCells(SpreadManager sm) {
        RangeModel area = new RangeModel(position(sm).getAreaRange());
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorRangeCells(area.getY_start(), area.getY_end(), area.getX_start(), area.getX_end(), cells::add);
        return cells;
    }
}
