/*
 * Checks how ReportSpecialVariableUtil replaces the special members CurrentYear, LastYear,
 * CurrentPeriod and LastPeriod of a template with real members, for SubA under Actual in FY2026 at
 * a chosen period. Each test builds a template through SpecialVarJobs or TemplateJobs and stores a
 * supplier on the SpreadManager with cachePeriodSupplier. It then resolves the whole sheet, a
 * range, a position or a list of pairs. Cells are read back as member numbers, where a resolved
 * member shows its real number with the variable in parentheses. ThreadCache.clear() between steps
 * makes each step start without what the previous one left in the thread cache.
 */
package kd.fi.bcm.spread.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.SpecialVarJobs;
import kd.fi.bcm.example.TemplateJobs;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportSpecialVariableUtilTest {

    /**
     * Runs before each test, so every test starts from the loaded example model.
     */
    @Before
    public void load() {
        ExampleModel.load();
    }

    /**
     * Builds a new supplier for SubA, Actual and FY2026 at the given period, which is the base the
     * variables resolve against.
     */
    private static OrgRelaMembSupplier supplier(String period) {
        return new OrgRelaMembSupplier(ExampleModel.MODEL, ExampleModel.memberId("Entity", "SubA"), "Actual", "FY2026", period);
    }

    /**
     * The supplier is cached on the sheet before resolving. param limits the work: null means the
     * whole sheet, otherwise it is a RangeModel or a PositionInfo.
     */
    private static SpreadManager dealt(SpreadManager sm, String period, Object param) {
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier(period));
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, supplier(period), param);
        return sm;
    }

    /**
     * Row and column are zero-based, so (1, 2) is cell C2, as the RangeModel "C2:C2" case shows.
     */
    private static String members(SpreadManager sm, int row, int col) {
        return TemplateJobs.numbers(sm.getBook().getSheet(0).getCell(row, col).getMemberFromUserObject());
    }

    @Test
    public void resolvesTheSpecialVariablesOfATemplate() {
        SpreadManager sm = SpecialVarJobs.specialTemplate();
        assertTrue(ReportSpecialVariableUtil.hasLastPeriodVar(sm));
        // With M03 as the current period, LastPeriod becomes M02 in the same year and LastYear
        // becomes FY2025.
        dealt(sm, "M03", null);

        assertEquals("[Revenue|FY2026(CurrentYear)|M03(CurrentPeriod)]", members(sm, 1, 2));
        assertEquals("[Revenue|FY2026(CurrentYear)|M02(LastPeriod)]", members(sm, 1, 3));
        assertEquals("[Revenue|FY2025(LastYear)|M03(CurrentPeriod)]", members(sm, 2, 2));
        Cell lastPeriod = sm.getBook().getSheet(0).getCell(1, 3);
        assertTrue(ReportSpecialVariableUtil.hasLastSpecialVar(lastPeriod));
        // A cell holding LastPeriod may not be cleared, while the CurrentPeriod cell may.
        assertFalse(ReportSpecialVariableUtil.isAllowClearCellVaue(lastPeriod));
        assertTrue(ReportSpecialVariableUtil.isAllowClearCellVaue(sm.getBook().getSheet(0).getCell(1, 2)));
        assertEquals("M03", ReportSpecialVariableUtil.getRealMemNumber("Period", "CurrentPeriod", false, supplier("M03")));
        assertEquals("FY2025", ReportSpecialVariableUtil.getRealMemNumber("Year", "LastYear", false, supplier("M03")));
        // A member that is not a special variable comes back unchanged.
        assertEquals("Cost", ReportSpecialVariableUtil.getRealMemNumber("Account", "Cost", false, supplier("M03")));

        SelectCommandInfo query = new SelectCommandInfo();
        query.addFilter("Year", new String[] { "CurrentYear", "LastYear" });
        query.addFilter("Period", new String[] { "CurrentPeriod" });
        // The Year values resolve to FY2026 and FY2025. For Period the original CurrentPeriod is
        // kept and the resolved M03 is added after it.
        ReportSpecialVariableUtil.addSpecialQueryFilter(sm, query, ExampleModel.MODEL, supplier("M03"));
        assertTrue(query.getFilter().get(0).getValues().containsAll(Arrays.asList("FY2026", "FY2025")));
        assertEquals(Arrays.asList("CurrentPeriod", "M03"), query.getFilter().get(1).getValues());
    }

    @Test
    public void movesLastPeriodOfTheFirstPeriodIntoThePreviousYear() {
        // At M01 the period before lies in the previous year.
        SpreadManager sm = dealt(SpecialVarJobs.specialTemplate(), "M01", null);

        // LastPeriod in a CurrentYear cell becomes M12 and moves that cell's year to FY2025, while
        // the CurrentPeriod cell of the same row keeps FY2026.
        assertEquals("[Revenue|FY2025(CurrentYear)|M12(LastPeriod)]", members(sm, 1, 3));
        assertEquals("[Revenue|FY2026(CurrentYear)|M01(CurrentPeriod)]", members(sm, 1, 2));
        // With LastYear and LastPeriod together, the year resolves to FY2025 but LastPeriod stays
        // unresolved.
        assertEquals("[Revenue|FY2025(LastYear)|LastPeriod]", members(sm, 2, 3));
    }

    @Test
    public void leavesAYearOnThePageToThePage() {
        SpreadManager sm = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Period", "CurrentPeriod", "LastPeriod") });
        // The year is given only on the page, so the cells carry no year member and LastPeriod
        // resolves within the page year.
        sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension("Year", "FY2026"));
        dealt(sm, "M03", null);

        assertEquals("[Revenue|M03(CurrentPeriod)]", members(sm, 1, 1));
        assertEquals("[Revenue|M02(LastPeriod)]", members(sm, 1, 2));
        // The area's column domain is updated too: its second member, LastPeriod, now has the
        // number M02.
        assertEquals("M02", sm.getAreaManager().getColDimDomain(sm.getAreaManager().getPostionInfoSet().iterator().next())
                .getAllMembers().get(1).getNumber());
    }

    @Test
    public void keepsLastPeriodWithoutABaseYear() {
        SpreadManager sm = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Period", "LastPeriod") });
        // Neither the cells nor the page give a year, so LastPeriod is left as it is.
        dealt(sm, "M03", null);

        assertEquals("[Revenue|LastPeriod]", members(sm, 1, 1));
    }

    @Test
    public void limitsTheWorkToARangeOrAPositionAndResolvesBasePoints() {
        SpreadManager sm = SpecialVarJobs.specialTemplate();
        // Only C2 is in the range, so D2 keeps CurrentYear and LastPeriod.
        dealt(sm, "M03", new RangeModel("C2:C2"));
        assertEquals("[Revenue|FY2026(CurrentYear)|M03(CurrentPeriod)]", members(sm, 1, 2));
        assertEquals("[Revenue|CurrentYear|LastPeriod]", members(sm, 1, 3));

        ThreadCache.clear();
        sm = SpecialVarJobs.specialTemplate();
        PositionInfo area = sm.getAreaManager().getPostionInfoSet().iterator().next();
        // A base point over C2:D2 has LastYear fixed at position 0. Resolving the area replaces
        // the member's number but keeps its original number.
        BasePointInfo basePoint = new BasePointInfo("C2:D2", false);
        IDimMember fixed = ExampleModel.dimMember(ExampleModel.dimension("Year"), "LastYear");
        basePoint.getFixMemberPosition().put(0, new ArrayList<>(Arrays.asList(fixed)));
        area.getBasePoints().add(basePoint);
        // an area without domains would fail if it were processed
        sm.getAreaManager().addPosition(new PositionInfo("F9:F9"), null, null);
        // Passing the area limits the work to it and its base points.
        dealt(sm, "M03", area);

        assertEquals("FY2025", fixed.getNumber());
        assertEquals("LastYear", ((DimMember) fixed).getOriNumber());
        // Zero-based row 2, column 3 (D3): LastYear resolves to FY2025 and LastPeriod to M02.
        assertEquals("[Revenue|FY2025(LastYear)|M02(LastPeriod)]", members(sm, 2, 3));
    }

    @Test
    public void translatesPairsWithAndWithoutABaseYear() {
        SpreadManager sm = SpecialVarJobs.specialTemplate();
        // tranSpecialVar uses the supplier cached on sm and rewrites the pairs in place.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier("M01"));

        List<Pair<String, String>> pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Year", "CurrentYear"), Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        // At M01, CurrentYear with LastPeriod gives FY2025 and M12, because the period before M01
        // is M12 of the previous year.
        assertEquals("[(Year, FY2025), (Period, M12)]", pairs.toString());

        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Year", "LastYear"), Pair.onePair("Period", "CurrentPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        // LastYear with CurrentPeriod moves only the year back.
        assertEquals("[(Year, FY2025), (Period, M01)]", pairs.toString());

        ThreadCache.clear();
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier("M07"));
        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Year", "LastYear"), Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        // At M07, LastPeriod is M06 and stays in whatever year its Year pair resolves to.
        assertEquals("[(Year, FY2025), (Period, M06)]", pairs.toString());

        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Year", "CurrentYear"), Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        assertEquals("[(Year, FY2026), (Period, M06)]", pairs.toString());

        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        // A lone LastPeriod pair, with no Year pair, is not translated.
        assertEquals("[(Period, LastPeriod)]", pairs.toString());

        // the year on the page: a LastPeriod in the year before is kept, or moves a year pair with it
        ThreadCache.clear();
        sm = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Period", "LastPeriod") });
        sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension("Year", "FY2026"));
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier("M01"));
        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        assertEquals("[(Period, LastPeriod)]", pairs.toString());
        // Given a FY2026 Year pair, both pairs move back together to FY2025 and M12.
        pairs = new ArrayList<>(Arrays.asList(Pair.onePair("Year", "FY2026"), Pair.onePair("Period", "LastPeriod")));
        ReportSpecialVariableUtil.tranSpecialVar(pairs, sm);
        assertEquals("[(Year, FY2025), (Period, M12)]", pairs.toString());
    }

    @Test
    public void givesTheSupplierBackFromTheSheet() {
        SpreadManager sm = SpecialVarJobs.specialTemplate();
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, supplier("M05"));
        // The supplier is kept on the first sheet as a String under periodSupplier, so it outlives
        // a cleared thread cache.
        assertTrue(sm.getBook().getSheet(0).getUserObject("periodSupplier") instanceof String);
        ThreadCache.clear();

        // Rebuilt from that string after the cache is cleared, it gives back the period M05 and
        // the model number.
        IRelaMembSupplier<String, String> back = ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm);
        assertEquals("M05", back.getCurrentPeriod());
        assertEquals("M05", back.access("CurrentPeriod"));
        assertEquals(ExampleModel.MODEL, back.getModelNumber());

        ThreadCache.clear();
        // Caching null leaves nothing to rebuild, so null comes back.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, null);
        assertNull(ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm));
    }
}
