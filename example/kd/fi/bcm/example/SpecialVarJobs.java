package kd.fi.bcm.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * J3 special period variables: CurrentYear, LastYear, CurrentPeriod and LastPeriod.
 */
public final class SpecialVarJobs {

    private SpecialVarJobs() {
    }

    public static void run() {
        ExampleModel.load();
        System.out.println("== J3 special variables, current FY2026 M03");
        SpreadManager sm = specialTemplate();
        TemplateJobs.printGrid(sm.getBook().getSheet(0));
        OrgRelaMembSupplier supplier = ExampleModel.supplier("SubA");
        System.out.println("hasLastPeriodVar = " + ReportSpecialVariableUtil.hasLastPeriodVar(sm));
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier);
        IRelaMembSupplier<String, String> back = ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm);
        System.out.println("supplier back from the sheet: " + back.getModelNumber() + " " + back.getCurrentScenario() + " "
                + back.getCurrentYear() + " " + back.getCurrentPeriod());
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, supplier, null);
        System.out.println("after dealSpecialPeriodOrFyForSm:");
        TemplateJobs.printGrid(sm.getBook().getSheet(0));
        Cell cell = sm.getBook().getSheet(0).getCell(2, 3);
        System.out.println("cell(2,3) hasLastSpecialVar=" + ReportSpecialVariableUtil.hasLastSpecialVar(cell)
                + " isAllowClearCellVaue=" + ReportSpecialVariableUtil.isAllowClearCellVaue(cell));

        System.out.println("== J3 in the first period: current FY2026 M01");
        ThreadCache.clear();
        sm = specialTemplate();
        OrgRelaMembSupplier january = new OrgRelaMembSupplier(ExampleModel.MODEL, ExampleModel.memberId("Entity", "SubA"), "Actual", "FY2026", "M01");
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, january);
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, january, sm.getAreaManager().getPostionInfoSet().iterator().next());
        TemplateJobs.printGrid(sm.getBook().getSheet(0));

        System.out.println("== J3 pairs and query filters");
        for (String[] numbers : new String[][] { { "LastYear", "CurrentPeriod" }, { "CurrentYear", "LastPeriod" }, { null, "LastPeriod" } }) {
            List<Pair<String, String>> pairs = new ArrayList<>();
            if (numbers[0] != null) {
                pairs.add(Pair.onePair("Year", numbers[0]));
            }
            pairs.add(Pair.onePair("Period", numbers[1]));
            String before = pairs.toString();
            ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
            System.out.println("tranSpecialVar " + before + " -> " + pairs);
        }
        SelectCommandInfo query = new SelectCommandInfo();
        query.addFilter("Year", new String[] { "CurrentYear", "LastYear" });
        query.addFilter("Period", new String[] { "CurrentPeriod" });
        ReportSpecialVariableUtil.addSpecialQueryFilter(sm, query, ExampleModel.MODEL, supplier);
        query.getFilter().forEach(f -> System.out.println("addSpecialQueryFilter " + f.getName() + " = " + f.getValues()));
        for (String[] dimAndMember : Arrays.asList(new String[] { "Year", "LastYear" }, new String[] { "Period", "CurrentPeriod" },
                new String[] { "Period", "LastPeriod" })) {
            System.out.println("getRealMemNumber(" + dimAndMember[0] + ", " + dimAndMember[1] + ", year on page) = "
                    + ReportSpecialVariableUtil.getRealMemNumber(dimAndMember[0], dimAndMember[1], true, supplier));
        }
        ThreadCache.clear();
    }

    /**
     * Account(Revenue) x Year(CurrentYear, LastYear) by Period(CurrentPeriod, LastPeriod), with SubA, Actual, EC and
     * EIRpt on the page, its data area registered.
     */
    public static SpreadManager specialTemplate() {
        SpreadManager sm = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Account", "Revenue"),
                ExampleModel.dimension("Year", "CurrentYear", "LastYear") },
                new IDimension[] { ExampleModel.dimension("Period", "CurrentPeriod", "LastPeriod") });
        for (String[] page : new String[][] { { "Entity", "SubA" }, { "Scenario", "Actual" }, { "Currency", "EC" }, { "Process", "EIRpt" } }) {
            sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension(page[0], page[1]));
        }
        return sm;
    }
}
