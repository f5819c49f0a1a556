/*
 * Builds a template whose Year and Period members are the special variables, passes SubA's
 * supplier to cachePeriodSupplier and then to dealSpecialPeriodOrFyForSm on the same sheet, and
 * prints the members each data cell holds afterwards.
 */
package kd.fi.bcm.example;

import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Special period variables: CurrentYear, LastYear, CurrentPeriod and LastPeriod.
 */
public final class SpecialVarJobs {

    private SpecialVarJobs() {
    }

    public static void run() {
        ExampleModel.load();
        System.out.println("== special variables, current FY2026 M03");
        SpreadManager sm = specialTemplate();
        OrgRelaMembSupplier supplier = ExampleModel.supplier("SubA");
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier);
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, supplier, null);
        // Two row dimensions take columns 0 and 1 and the single column dimension takes row 0, so
        // the data cells are rows 1 to 2 by columns 2 to 3: the CurrentYear and LastYear rows
        // under CurrentPeriod and LastPeriod.
        for (int r = 1; r <= 2; r++) {
            for (int c = 2; c <= 3; c++) {
                System.out.println("cell(" + r + "," + c + ") members "
                        + TemplateJobs.numbers(sm.getBook().getSheet(0).getCell(r, c).getMemberFromUserObject()));
            }
        }
    }

    /**
     * Account(Revenue) x Year(CurrentYear, LastYear) by Period(CurrentPeriod, LastPeriod), with SubA, Actual, EC and
     * EIRpt on the page, its data area registered.
     */
    public static SpreadManager specialTemplate() {
        SpreadManager sm = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Account", "Revenue"),
                ExampleModel.dimension("Year", "CurrentYear", "LastYear") },
                new IDimension[] { ExampleModel.dimension("Period", "CurrentPeriod", "LastPeriod") });
        // Year and Period stay off the page because the rows and columns carry them.
        for (String[] page : new String[][] { { "Entity", "SubA" }, { "Scenario", "Actual" }, { "Currency", "EC" }, { "Process", "EIRpt" } }) {
            sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension(page[0], page[1]));
        }
        return sm;
    }
}
