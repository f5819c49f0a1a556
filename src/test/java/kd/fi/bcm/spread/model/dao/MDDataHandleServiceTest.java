/*
 * Drives the spreadsheet save and refresh path against the in-memory example cube. Each test loads
 * the example model and cube data, builds a sheet through CubeJobs and enters values. It then
 * saves them with MDDataHandleService.save or saveDimensionDatas. Finally it either reads the
 * stored cells, keyed by the page dimensions, or refreshes a fresh sheet with
 * ReportDataRefleshService and compares the values shown. ThreadCache carries per-thread settings
 * such as the save source and orgnum between steps and is cleared after every test. The helpers
 * save and assertSavedAndRefreshed bundle the enter-then-save and save-then-refresh sequences most
 * cases use.
 */
package kd.fi.bcm.spread.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.OlapServer;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.example.CubeJobs;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.SpecialVarJobs;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimension;

public class MDDataHandleServiceTest {

    private static final String MODEL = ExampleModel.MODEL;

    /**
     * Order of the dimensions whose member numbers are joined with | to key CubeJobs.stored, so
     * Revenue|USD|SubA|EIRpt reads as Account, Currency, Entity, Process.
     */
    private static final String[] PAGE_DIMS = { "Account", "Currency", "Entity", "Process" };

    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own refresh
     * service.
     */
    private final ReportDataRefleshService refresh = new ReportDataRefleshService();

    /**
     * Supplier for org SubA, looked up in setUp after the model loads; most tests pass it as both
     * supplier arguments of save and reflesh.
     */
    private OrgRelaMembSupplier subA;

    @Before
    public void setUp() {
        // Runs before every test: loads the model, then the cube data, then takes the SubA
        // supplier used by most tests.
        ExampleModel.load();
        CubeJobs.loadData();
        subA = ExampleModel.supplier("SubA");
    }

    @After
    public void tearDown() {
        // Drops the entries tests put in ThreadCache, such as SAVEOLAPENUMKEY and orgnum, so they
        // do not reach the next test on the same thread.
        ThreadCache.clear();
    }

    @Test
    public void saveWritesChangedCellsUnderTheRealCurrency() {
        SpreadManager sm = CubeJobs.pageSheet("SubA", "EIRpt");
        // The null leaves the second data cell empty, so only the number and the text are saved,
        // which gives a saved count of 2.
        CubeJobs.enter(sm, 100, null, "checked");
        assertEquals(2, MDDataHandleService.save(sm, MODEL, subA, subA).getSavedCount());
        // Both values are expected under currency USD, each suffixed with its source (M1).
        assertEquals(Map.of("Revenue|USD|SubA|EIRpt", "100(M1)", "Note|USD|SubA|EIRpt", "checked(M1)"), CubeJobs.stored(PAGE_DIMS));
    }

    @Test
    public void refleshShowsTheSavedValuesAndByPositionOnlyInsideTheRange() {
        save(CubeJobs.pageSheet("SubA", "EIRpt"), subA, 100, 40, "checked");
        SpreadManager fresh = CubeJobs.pageSheet("SubA", "EIRpt");
        // A full refresh is expected to show all three saved values, with numbers as BigDecimal.
        refresh.reflesh(fresh, MODEL, subA, subA);
        assertEquals(Arrays.asList(num(100), num(40), "checked"), CubeJobs.values(fresh));
        fresh = CubeJobs.pageSheet("SubA", "EIRpt");
        // B2:B3 covers only the first two data cells, so the text cell outside the range stays
        // null.
        refresh.refleshByPosition(fresh, CubeJobs.position(fresh), new RangeModel("B2:B3"), MODEL, subA, subA);
        assertEquals(Arrays.asList(num(100), num(40), null), CubeJobs.values(fresh));
    }

    @Test
    public void styleCellsMarkEachSourceAndAreNullWithoutData() {
        // Before anything is saved, getStyleCells returns null rather than an empty list.
        assertNull(refresh.getStyleCells(CubeJobs.pageSheet("SubA", "EIRpt"), MODEL, subA, subA));
        save(CubeJobs.pageSheet("SubA", "EIRpt"), subA, 1, 2);
        // With SAVEOLAPENUMKEY set in ThreadCache, the next save tags its values with source M2
        // instead of the M1 of the first save.
        ThreadCache.put(MDDataHandleService.SAVEOLAPENUMKEY, OlapSourceEnum.M2);
        // Only the third cell gets a value here, so cells 1 and 2 keep their M1 source.
        save(CubeJobs.pageSheet("SubA", "EIRpt"), subA, null, null, "note");
        List<String> marks = new ArrayList<>();
        for (Map<String, Object> style : refresh.getStyleCells(CubeJobs.pageSheet("SubA", "EIRpt"), MODEL, subA, subA)) {
            List<String> cells = new ArrayList<>();
            for (Object range : (Object[]) style.get("range")) {
                Map<?, ?> rc = (Map<?, ?>) range;
                // Each range entry is flattened to "r,c rcxcc", e.g. "2,1 1x1" for the single cell
                // at row 2, column 1.
                cells.add(rc.get("r") + "," + rc.get("c") + " " + rc.get("rc") + "x" + rc.get("cc"));
            }
            marks.add(style.get("text") + " " + cells + " " + style.get("bc") + " " + style.get("fc"));
        }
        // Sorting keeps the assertion independent of the order in which getStyleCells returns its
        // groups.
        marks.sort(null);
        // One style group per source: M1 covers the first two cells, M2 the third, both with the
        // same colours.
        assertEquals(Arrays.asList("M1 [1,1 1x1, 2,1 1x1] #5582f3 white", "M2 [3,1 1x1] #5582f3 white"), marks);
    }

    @Test
    public void clearedRowsAndDeletedDynamicRowsRefreshEmpty() {
        save(CubeJobs.pageSheet("SubA", "EIRpt"), subA, 100, 40, "checked");
        SpreadManager sm = CubeJobs.pageSheet("SubA", "EIRpt");
        // Passing one Revenue row with the final flag true is expected to clear exactly that one
        // cell.
        assertEquals(1, MDDataHandleService.saveDimensionDatas(sm, List.of(new Row(Map.of("Account", "Revenue", "AuditTrail",
                "EntityInput"))), List.of("Account"), Map.of(0, ExampleModel.dimension("AuditTrail", "EntityInput").getMembers()),
                MODEL, subA, true).getClearedCount());
        // With no rows to process the call returns null, not a result with zero counts.
        assertNull(MDDataHandleService.saveDimensionDatas(sm, List.of(), List.of("Account"), Map.of(), MODEL, subA, true));
        // Marks the dynamic row Note/EntityInput as deleted at the sheet's position; the next save
        // is expected to clear its value and empty that position's deleted-row list.
        sm.getAreaManager().addDelDynaVal(CubeJobs.position(sm), new String[] { "Note", "EntityInput" }, null);
        assertEquals(1, MDDataHandleService.save(sm, MODEL, subA, subA).getClearedCount());
        assertNull(sm.getAreaManager().getDelDynaValsByPos(CubeJobs.position(sm)));
        SpreadManager fresh = CubeJobs.pageSheet("SubA", "EIRpt");
        refresh.reflesh(fresh, MODEL, subA, subA);
        // Revenue and Note are now empty while the untouched 40 remains.
        assertEquals(Arrays.asList(null, num(40), null), CubeJobs.values(fresh));
    }

    @Test
    public void fixedPartsOfAFloatingArea() {
        PositionInfo area = new PositionInfo("B2:E10");
        // An area with no base points has no fixed parts.
        assertTrue(MDDataHandleService.parserFixPositionOfDynaArea(area).isEmpty());
        area.getBasePoints().add(new BasePointInfo("B3:E4", false));
        area.getBasePoints().add(new BasePointInfo("B7:E8", false));
        // Pairs are zero-based (column,row). B3:E4 and B7:E8 float vertically (false), and each is
        // followed by one fixed part up to the next float or the area end: rows 5-6 give
        // ((1,4),(4,5)) and rows 9-10 give ((1,8),(4,9)). Row 2, above the first float, is not
        // listed.
        assertEquals("[((1,4), (4,5)), ((1,8), (4,9))]", MDDataHandleService.parserFixPositionOfDynaArea(area).toString());
        area = new PositionInfo("B2:H5");
        area.getBasePoints().add(new BasePointInfo("C2:D5", true));
        // A horizontal float (true) over columns C-D leaves columns E-H (4..7) across rows 2-5
        // (1..4) as the fixed part; column B before it is not listed.
        assertEquals("[((4,1), (7,4))]", MDDataHandleService.parserFixPositionOfDynaArea(area).toString());
    }

    /**
     * Each case resets the cube, saves through its own layout and refreshes. The stored keys show
     * EC and PC resolving per org: EC gives USD for SubA and HKD for SubB, and PC gives CNY for
     * both. CT moves the entity to its Group_ relation member.
     */
    @Test
    public void currencyEntityAndProcessResolveOnThePageOrInTheRows() {
        // process in the columns, currency and entity on the page: CT keeps the relation member
        assertSavedAndRefreshed(CubeJobs::processSheet, new Object[] { 55, -5 },
                "{Revenue|CNY|Group_SubA|CT=-5(M1), Revenue|CNY|SubA|EIRpt=55(M1)}");
        // entity in the rows, currency in the columns: EC and PC of each row's org
        assertSavedAndRefreshed(CubeJobs::currencySheet, new Object[] { 1, 2, 3, 4 },
                "{Revenue|CNY|SubA|EIRpt=2(M1), Revenue|CNY|SubB|EIRpt=4(M1), Revenue|HKD|SubB|EIRpt=3(M1), Revenue|USD|SubA|EIRpt=1(M1)}");
        // entity and process in the rows, currency on the page
        assertSavedAndRefreshed(() -> CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC" },
                new IDimension[] { ExampleModel.dimension("Entity", "SubB"), ExampleModel.dimension("Process", "ERpt", "CT"),
                        ExampleModel.dimension("Account", "Revenue") }, auditTrail()), new Object[] { 6, 7 },
                "{Revenue|HKD|Group_SubB|CT=7(M1), Revenue|HKD|SubB|EIRpt=6(M1)}");
        // currency in the rows, entity and process on the page
        assertSavedAndRefreshed(() -> CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Entity", "SubA",
                "Process", "CT" }, new IDimension[] { ExampleModel.dimension("Currency", "EC", "PC"), ExampleModel.dimension("Account",
                        "Cost") }, auditTrail()), new Object[] { 8, 9 },
                "{Cost|CNY|Group_SubA|CT=9(M1), Cost|USD|Group_SubA|CT=8(M1)}");
        // all three in the rows
        assertSavedAndRefreshed(() -> CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03" },
                new IDimension[] { ExampleModel.dimension("Entity", "SubB"), ExampleModel.dimension("Process", "ERpt"),
                        ExampleModel.dimension("Currency", "PC", "USD"), ExampleModel.dimension("Account", "Cost") }, auditTrail()),
                new Object[] { 10, 11 }, "{Cost|CNY|SubB|EIRpt=10(M1), Cost|USD|SubB|EIRpt=11(M1)}");
        // currency and process on the page, currency also in the rows: each row's currency
        assertSavedAndRefreshed(() -> CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "EC",
                "Process", "EIRpt" }, new IDimension[] { ExampleModel.dimension("Entity", "SubA"), ExampleModel.dimension("Currency", "EC", "PC"),
                        ExampleModel.dimension("Account", "Revenue") }, auditTrail()), new Object[] { 12, 13 },
                "{Revenue|CNY|SubA|EIRpt=13(M1), Revenue|USD|SubA|EIRpt=12(M1)}");
    }

    @Test
    public void anUnresolvableCurrencyIsRefused() {
        // Entity Group with PC on the page: save is expected to throw KDBizException with the
        // message compared below.
        SpreadManager sm = CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2026", "Period", "M03", "Currency", "PC",
                "Process", "EIRpt" }, new IDimension[] { ExampleModel.dimension("Entity", "Group"), ExampleModel.dimension("Account",
                        "Revenue") }, auditTrail());
        CubeJobs.enter(sm, 1);
        try {
            MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("Group"), null);
            fail();
        } catch (KDBizException e) {
            assertEquals("无法解析币种，请选择具体币种。", e.getMessage());
        }
        sm = CubeJobs.pageSheet("Group", "EIRpt");
        // Setting page dimension 3 to PC takes another path, which fails with a plain
        // RuntimeException rather than KDBizException.
        sm.getFilter().getPageDomain().getDimensions().get(3).getMembers().get(0).setNumber("PC");
        CubeJobs.enter(sm, 1);
        try {
            MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("Group"), null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("real Currency dimension is null", e.getMessage());
        }
        // Neither failing save wrote anything to the cube.
        assertTrue(CubeJobs.stored(PAGE_DIMS).isEmpty());
    }

    @Test
    public void aClosedPeriodIsDroppedOnlyWithCM012() {
        // Runs FY2025 M01 and M02 under both CM012 settings; only the pair of CM012 on and M01
        // counts as closed, and there the save stores nothing.
        for (boolean cm012 : new boolean[] { true, false }) {
            CubeJobs.config("CM012", cm012);
            for (String period : new String[] { "M01", "M02" }) {
                SpreadManager sm = CubeJobs.pageSheet("SubA", "EIRpt");
                // Page dimension 1 gets the year and dimension 2 gets the period.
                sm.getFilter().getPageDomain().getDimensions().get(1).getMembers().get(0).setNumber("FY2025");
                sm.getFilter().getPageDomain().getDimensions().get(2).getMembers().get(0).setNumber(period);
                CubeJobs.enter(sm, 5);
                boolean closed = cm012 && "M01".equals(period);
                assertEquals(closed ? 0 : 1, MDDataHandleService.save(sm, MODEL, subA, subA).getSavedCount());
            }
        }
        // entities in the rows: each value is checked against its own org
        CubeJobs.config("CM012", true);
        SpreadManager sm = CubeJobs.sheet(new String[] { "Scenario", "Actual", "Year", "FY2025", "Period", "M01", "Currency", "EC", "Process",
                "EIRpt" }, new IDimension[] { ExampleModel.dimension("Entity", "SubB", "SubA"), ExampleModel.dimension("Account", "Revenue") },
                auditTrail());
        // SubB gets 2 and SubA gets 1. Only SubB's value is expected to be saved, so each row is
        // checked against its own org, not the SubA supplier passed in.
        CubeJobs.enter(sm, 2, 1);
        assertEquals(1, MDDataHandleService.save(sm, MODEL, subA, subA).getSavedCount());
        assertEquals("2(M1)", CubeJobs.stored(PAGE_DIMS).get("Revenue|HKD|SubB|EIRpt"));
    }

    @Test
    public void textOfAParentOrgUnderERAdjLeavesTwoRecoveryRecordsReplacedOnTheNextSave() {
        // With isSaveConInput on, saving text for parent org Group under ERAdj is expected to
        // write two bcm_datacoverrecord rows, one for EIRpt and one for ERAdj.
        CubeJobs.config("isSaveConInput", true);
        for (String text : new String[] { "draft", "final" }) {
            SpreadManager sm = CubeJobs.pageSheet("Group", "ERAdj");
            CubeJobs.enter(sm, 1, null, text);
            MDDataHandleService.save(sm, MODEL, ExampleModel.supplier("Group"), null);
            List<String> records = new ArrayList<>();
            // The regex pulls the Process number out of the json column; json without a Process
            // entry is kept whole, because replaceAll leaves an unmatched string unchanged.
            for (DynamicObject r : QueryServiceHelper.query("bcm_datacoverrecord", "org,currency,period,json,data", null)) {
                records.add(r.getString("org") + " " + r.getString("currency") + " " + r.getString("period") + " "
                        + r.getString("json").replaceAll(".*\"Process\":\"(\\w+)\".*", "$1") + " " + r.getString("data"));
            }
            records.sort(null);
            // The second pass finds only the "final" pair, so the "draft" records were replaced,
            // not added to.
            assertEquals(Arrays.asList("Group CNY M03 EIRpt " + text, "Group CNY M03 ERAdj " + text), records);
        }
        // A save for leaf org SubA leaves the count at two, so it adds no records.
        save(CubeJobs.pageSheet("SubA", "ERAdj"), subA, null, null, "leaf");
        assertEquals(2, QueryServiceHelper.query("bcm_datacoverrecord", "id", null).size());
    }

    @Test
    public void myCompanyIsRedirectedWithCM043AndOtherMembersNotForAnExceptionOrg() {
        // With CM043 on, orgnum in ThreadCache is set to each sheet's org before its save; SubA's
        // value is stored under AuditTrail EntityInput and MyCompany SubA.
        CubeJobs.config("CM043", true);
        String[] dims = { "Account", "AuditTrail", "MyCompany", "Entity" };
        ThreadCache.put("orgnum", "SubA");
        save(CubeJobs.myCompanySheet("SubA"), subA, 7);
        assertEquals(Map.of("Revenue|EntityInput|SubA|SubA", "7(M1)"), CubeJobs.stored(dims));
        ThreadCache.put("orgnum", "SubB");
        save(CubeJobs.myCompanySheet("SubB"), ExampleModel.supplier("SubB"), 8);
        // For SubB the value is stored under AuditTrail CWP instead.
        assertEquals("8(M1)", CubeJobs.stored(dims).get("Revenue|CWP|SubB|SubB"));
    }

    @Test
    public void refleshResolvesSpecialVariablesAndHidesPeriodsAfterTheCurrentOne() {
        // Rows are Account by Year and columns are Period M02..M04, so 252..254 land in FY2025 and
        // 262..264 in FY2026.
        SpreadManager sm = CubeJobs.sheet(new String[] { "Entity", "SubA", "Scenario", "Actual", "Currency", "EC", "Process", "EIRpt" },
                new IDimension[] { ExampleModel.dimension("Account", "Revenue"), ExampleModel.dimension("Year", "FY2025", "FY2026") },
                new IDimension[] { ExampleModel.dimension("Period", "M02", "M03", "M04") });
        save(sm, subA, 252, 253, 254, 262, 263, 264);
        SpreadManager fresh = SpecialVarJobs.specialTemplate();
        refresh.reflesh(fresh, MODEL, subA, subA);
        // The special-variable template is expected to show 263, 262, 253, 252 in that order.
        assertEquals(Arrays.asList(num(263), num(262), num(253), num(252)), CubeJobs.values(fresh));
        CubeJobs.config("isOnlyShowBefCurPeriod", true);
        fresh = CubeJobs.sheet(new String[] { "Entity", "SubA", "Scenario", "Actual", "Currency", "EC", "Process", "EIRpt" },
                new IDimension[] { ExampleModel.dimension("Account", "Revenue"), ExampleModel.dimension("Year", "FY2026") },
                new IDimension[] { ExampleModel.dimension("Period", "M03", "M04") });
        // Both the config flag and this sheet user object are set; with them, M04 after the
        // current period stays null while M03 shows 263.
        fresh.getBook().getSheet(0).putUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD, true);
        refresh.reflesh(fresh, MODEL, subA, subA);
        assertEquals(Arrays.asList(num(263), null), CubeJobs.values(fresh));
    }

    @Test
    public void columnMemberListsAreQueriedOneByOne() {
        save(CubeJobs.processSheet(), subA, 55, -5);
        SpreadManager fresh = CubeJobs.processSheet();
        List<Map<String, Set<String>>> lists = new ArrayList<>();
        // Each list entry is queried on its own; with only CT listed, the ERpt column stays null.
        lists.add(Map.of("Process", new LinkedHashSet<>(List.of("CT"))));
        // The lists reach the refresh serialized as a sheet user object under
        // colDimMemListforolap.
        fresh.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(lists));
        refresh.reflesh(fresh, MODEL, subA, subA);
        assertEquals(Arrays.asList(null, num(-5)), CubeJobs.values(fresh));
        // Adding ERpt as a second entry fills both columns.
        lists.add(Map.of("Process", new LinkedHashSet<>(List.of("ERpt"))));
        fresh = CubeJobs.processSheet();
        fresh.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(lists));
        refresh.reflesh(fresh, MODEL, subA, subA);
        assertEquals(Arrays.asList(num(55), num(-5)), CubeJobs.values(fresh));
    }

    @Test
    public void queryDataKeysEachValueWithEveryAskedNumberThatResolvesToIt() {
        save(CubeJobs.pageSheet("SubA", "EIRpt"), subA, 100);
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(new String[] { "Currency", "Process", "Year" });
        query.addMeasures(new String[] { "fmoney" });
        query.addFilter("Account", new String[] { "Revenue" });
        query.addFilter("Entity", new String[] { "Group_SubA" });
        // The expected keys pair every currency and process number that reaches the stored value
        // (EC and USD, ERpt and EIRpt) with both CurrentYear and its resolved FY2026, giving 2x2x2
        // = 8 keys; PC and CT yield none.
        query.addFilter("Currency", new String[] { "EC", "USD", "PC" });
        query.addFilter("Process", new String[] { "ERpt", "EIRpt", "CT" });
        query.addFilter("Year", new String[] { "CurrentYear" });
        Map<String, Object> values = DCQueryHelper.queryData(query, MODEL, subA.get_mainOrgId(), subA);
        assertEquals(Set.of("EC|ERpt|CurrentYear", "EC|EIRpt|CurrentYear", "USD|ERpt|CurrentYear", "USD|EIRpt|CurrentYear",
                "EC|ERpt|FY2026", "EC|EIRpt|FY2026", "USD|ERpt|FY2026", "USD|EIRpt|FY2026"), values.keySet());
        // Switching the measure to fsource returns the source of the same cell, which
        // OlapSourceEnum.getNumber turns into M1.
        query.getMeasures().set(0, "fsource");
        assertEquals("M1", OlapSourceEnum.getNumber(DCQueryHelper.queryData(query, MODEL, subA.get_mainOrgId(), subA)
                .get("EC|ERpt|FY2026")));
        // For SubB's org with a null supplier, the same query returns an empty map.
        assertTrue(DCQueryHelper.queryData(query, MODEL, ExampleModel.supplier("SubB").get_mainOrgId(), null).isEmpty());
    }

    /**
     * Values fill the sheet's data cells in CubeJobs.enter order, and the one supplier is passed
     * as both supplier arguments.
     */
    private static void save(SpreadManager sm, OrgRelaMembSupplier s, Object... values) {
        CubeJobs.enter(sm, values);
        MDDataHandleService.save(sm, MODEL, s, s);
    }

    private void assertSavedAndRefreshed(Supplier<SpreadManager> template, Object[] values, String stored) {
        // The reset keeps stored limited to this case, since the caller runs several cases in one
        // test.
        OlapServer.reset();
        save(template.get(), subA, values);
        // TreeMap sorts the keys, so the string comparison does not depend on map order.
        assertEquals(stored, new TreeMap<>(CubeJobs.stored(PAGE_DIMS)).toString());
        SpreadManager fresh = template.get();
        refresh.reflesh(fresh, MODEL, subA, subA);
        List<Object> expected = new ArrayList<>();
        // Values must be Integers; each expected display value is the BigDecimal of the entered
        // number.
        Arrays.stream(values).forEach(v -> expected.add(num((Integer) v)));
        assertEquals(expected, CubeJobs.values(fresh));
    }

    private static IDimension[] auditTrail() {
        // Passed last to CubeJobs.sheet to fix AuditTrail to EntityInput.
        return new IDimension[] { ExampleModel.dimension("AuditTrail", "EntityInput") };
    }

    private static BigDecimal num(int value) {
        // new BigDecimal(int) has scale 0, so equals matches a refreshed 100 but not 100.00.
        return new BigDecimal(value);
    }
}
