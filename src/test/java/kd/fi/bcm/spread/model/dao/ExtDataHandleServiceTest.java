/*
 * Checks ExtDataHandleService against the example model and the extended data rows that ExtJobs
 * loads. The tests cover querying a floating area, reading it in pages, saving sheet edits,
 * checking required and unique fields, locks, rollback, saves from the Excel client, clearing and
 * merge checks. Each test reloads model and data and works for entity SubA. Sheets come either
 * from ExtJobs.buildSheet, empty, or from ExtJobs.loadedSheet, filled with SubA's rows C001 to
 * C003 from ExtJobs.FIRST_ROW on. Edits go through ExtJobs.edit, and results are checked with
 * ExtJobs.stored, whose entries read contract:channel:amount. Line numbers in refusal messages are
 * one-based sheet rows, so zero-based row 12 is Line:13.
 */
package kd.fi.bcm.spread.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.ExtJobs;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo;

public class ExtDataHandleServiceTest {

    private static final String MODEL = ExampleModel.MODEL;

    /**
     * The first row below the three loaded rows, where a new record is typed.
     */
    private static final int NEW_ROW = ExtJobs.FIRST_ROW + 3;

    /**
     * Supplier for SubA, used as the current organisation in every query and save.
     */
    private OrgRelaMembSupplier subA;

    @Before
    public void setUp() {
        ExampleModel.load();
        ExtJobs.loadData();
        subA = ExampleModel.supplier("SubA");
    }

    @Test
    public void queryExtDataGivesThePageRowsOfTheFloatingRangeOrFixedMember() {
        SpreadManager sm = ExtJobs.buildSheet();
        EDResultSet rs = ExtDataHandleService.queryExtData(sm, MODEL, subA).get(ExtJobs.area(sm));
        // EC resolves to SubA's USD; Agent (outside Direct) and the M02 row are left out; sorted on contract
        assertEquals(Arrays.asList("C001|Online|SubA", "C002|Store|SubA", "C003|Online|SubA"), keys(rs, "Channel", "Entity"));

        sm = ExtJobs.buildSheet();
        PositionInfo pos = ExtJobs.area(sm);
        // Fixing the channel float dimension to Store narrows the result to C002.
        pos.getExtendInfo().getFloatdims().set(0, new FloatDimInfo(ExtJobs.channelDim(), ExtJobs.channelMember("Store"),
                PositionInfo.FloatMemDisplayPattern.NAME));
        assertEquals(List.of("C002|250.50"), keys(ExtDataHandleService.queryExtData(sm, MODEL, subA).get(pos), "amount"));
    }

    @Test
    public void pagingMovesTheCursorByTheRowsReadAndWritesTheSums() {
        int size = ExtDataHandleService.getPageSizeSetting(ExampleModel.modelId());
        // The example model sets a page size of 2, and an unknown model id gets the default
        // pageSize.
        assertEquals(2, size);
        assertEquals(ExtDataHandleService.pageSize, (int) ExtDataHandleService.getPageSizeSetting(-1L));
        SpreadManager sm = ExtJobs.buildSheet();
        // The first page holds two rows and its cursor points past them. The sum cell at
        // zero-based (9, 2) is written as well.
        List<DataModelDataSetInfo> page = ExtDataHandleService.queryExtDataByDataSet(true, sm, MODEL, subA, true, size);
        assertEquals(2, page.get(0).edResultSet.getFetchSize());
        assertEquals(2, (int) page.get(0).cursor);
        assertEquals(new BigDecimal("430.50"), ExtJobs.sheet(sm).getCell(9, 2).getValue());

        // nextPage keeps the cache ids and cursors in the thread cache, as a host would between
        // requests, so the next query continues at the cursor.
        nextPage(page);
        page = ExtDataHandleService.queryExtDataByDataSet(true, sm, MODEL, subA, true, size);
        // The second page has only C003 left, and the cursor moves to 3.
        assertEquals(List.of("C003|80"), keys(page.get(0).edResultSet, "amount"));
        assertEquals(3, (int) page.get(0).cursor);
        nextPage(page);
        page = ExtDataHandleService.queryExtDataByDataSet(true, sm, MODEL, subA, true, size);
        // Past the end the page is empty and the cursor stays at 3.
        assertEquals(0, page.get(0).edResultSet.getFetchSize());
        assertEquals(3, (int) page.get(0).cursor);
    }

    @Test
    public void saveExtDataInsertsUpdatesDeletesAndWritesIdsAndOrgBack() {
        SpreadManager sm = ExtJobs.loadedSheet(subA);
        // Updates C001, empties the C002 row so it is deleted, and types C004 in the first free
        // row.
        ExtJobs.edit(sm, ExtJobs.FIRST_ROW, "Online", "C001", "120", "2026-01-15");
        ExtJobs.edit(sm, ExtJobs.FIRST_ROW + 1, null, null, null, null);
        ExtJobs.edit(sm, NEW_ROW, "Store", "C004", "60", "2026-03-20");
        assertTrue(save(new ExtDataHandleService(), sm).isEmpty());

        // C002 is gone, C001 now has 120, C004 is added, and C010, an Agent row outside the area,
        // is untouched.
        assertEquals(List.of("C001:Online:120", "C003:Online:80", "C004:Store:60", "C010:Agent:500"), ExtJobs.stored());
        Sheet sheet = ExtJobs.sheet(sm);
        // The new row receives its stored id in column B and the organisation SubA in column E,
        // the source org column.
        assertEquals(Long.valueOf(ExtJobs.idOf("C004")), sheet.getCell(NEW_ROW, 1).getEXTROWPKID());
        assertEquals("SubA", sheet.getCell(NEW_ROW, 4).getValue());
        // The emptied row loses both its id and its organisation.
        assertNull(sheet.getCell(ExtJobs.FIRST_ROW + 1, 1).getEXTROWPKID());
        assertNull(sheet.getCell(ExtJobs.FIRST_ROW + 1, 4).getValue());

        // without a source org column the emptied row's id goes too, so what is typed there next is added
        sm = ExtJobs.loadedSheet(subA);
        ExtJobs.sheet(sm).getCell(1, 4).getUserObject().remove("extcolnumber");
        ExtJobs.edit(sm, ExtJobs.FIRST_ROW, null, null, null, null);
        save(new ExtDataHandleService(), sm);
        assertNull(ExtJobs.sheet(sm).getCell(ExtJobs.FIRST_ROW, 1).getEXTROWPKID());
    }

    @Test
    public void requiredAndUniqueFieldsAreChecked() {
        // A new row without signdate is refused with the required-field message of EM_CONTRACT.
        assertEquals("拓展数据区域所属的拓展数据模型EM_CONTRACT|合同明细设置了signdate|签订日期为必录项，请补充完整信息后再保存。",
                refusal(newRow("Online", "C005", null)));
        // A new row with contract C003 clashes with the loaded C003 row on Line:5, since contract
        // is a unique field.
        assertEquals("拓展数据区域唯一性校验，请检查数据后再保存：Line:5与Line:6重复。", refusal(newRow("Store", "C003", "2026-03-01")));

        // a second area of the same model: its new row clashes with line 3 of the first
        SpreadManager sm = ExtJobs.loadedSheet(subA);
        // The second area reuses the first area's extend info. Copying the header cells of
        // zero-based row 1 to row 11 gives it the same columns.
        PositionInfo second = new PositionInfo("A13:E18");
        second.setExtendInfo(ExtJobs.area(sm).getExtendInfo());
        sm.getAreaManager().addPosition(second, new RowDimDomain(), new ColumnDimDomain());
        for (int col = 0; col < 5; col++) {
            ExtJobs.sheet(sm).getCell(11, col).getUserObject().putAll(ExtJobs.sheet(sm).getCell(1, col).getUserObject());
        }
        ExtJobs.edit(sm, 12, "Online", "C001", "1", "2026-03-01");
        assertEquals("拓展数据区域唯一性校验，请检查数据后再保存：Line:3与Line:13重复。", refusal(sm));

        // a row of the cached data set that is not on the sheet (page size 2)
        sm = ExtJobs.buildSheet();
        // Read with page size 2, so only C001 and C002 reach the sheet while C003 stays in the
        // cached data set named by the cache ids passed to saveExtData.
        List<DataModelDataSetInfo> page = ExtDataHandleService.queryExtDataByDataSet(false, sm, MODEL, subA, true, 2);
        ExtJobs.fill(sm, page.get(0).edResultSet);
        ExtJobs.edit(sm, ExtJobs.FIRST_ROW + 2, "Online", "C003", "1", "2026-03-01");
        Map<String, String> cacheIds = ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(page);
        SpreadManager paged = sm;
        assertEquals("拓展数据区域唯一性校验，Line:5 数据存在重复记录，请检查数据后再保存。",
                refusal(() -> new ExtDataHandleService().saveExtData(paged, MODEL, subA, cacheIds)));
        // Nothing was saved, so there are still four rows.
        assertEquals(4, ExtJobs.stored().size());
        // the same after an area of the same model with a row of its own: its keys are not loaded rows of this one
        PositionInfo first = ExtJobs.area(paged);
        // Removing the first area and adding it back puts it after the second one.
        paged.getAreaManager().getPostionInfoSet().remove(first);
        paged.getAreaManager().addPosition(second, new RowDimDomain(), new ColumnDimDomain());
        paged.getAreaManager().addPosition(first, new RowDimDomain(), new ColumnDimDomain());
        // Only the first two header columns are copied to the second area.
        for (int col = 0; col < 2; col++) {
            ExtJobs.sheet(paged).getCell(11, col).getUserObject().putAll(ExtJobs.sheet(paged).getCell(1, col).getUserObject());
        }
        ExtJobs.edit(paged, 12, "Online", "C020", "1", "2026-03-01");
        assertEquals("拓展数据区域唯一性校验，Line:5 数据存在重复记录，请检查数据后再保存。",
                refusal(() -> new ExtDataHandleService().saveExtData(paged, MODEL, subA, cacheIds)));
    }

    @Test
    public void equalNewRowsAreSummedWhenTheAreaAggregates() {
        DynamicObject contract = QueryServiceHelper.queryOne("bcm_extendsmodelfield", "id,extmodel,number,name,storagefield,isnecessary,uniquecheck",
                new QFilter[] { new QFilter("number", "=", "contract") });
        // With the unique check on contract turned off, equal rows are allowed, and because the
        // area aggregates they are summed.
        contract.set("uniquecheck", false);
        SaveServiceHelper.save(new DynamicObject[] { contract });
        SpreadManager sm = ExtJobs.loadedSheet(subA);
        ExtJobs.area(sm).getExtendInfo().setRepAutoAgg(true);
        // Two new rows with the same contract, channel and date, but amounts 10 and 15.
        ExtJobs.edit(sm, NEW_ROW, "Online", "C005", "10", "2026-03-01");
        ExtJobs.edit(sm, NEW_ROW + 1, "Online", "C005", "15", "2026-03-01");
        save(new ExtDataHandleService(), sm);

        // They are stored as one C005 row with 10 + 15 = 25, making five rows in all.
        assertTrue(ExtJobs.stored().contains("C005:Online:25"));
        assertEquals(5, ExtJobs.stored().size());
        Sheet sheet = ExtJobs.sheet(sm);
        // Both sheet rows point to that single record id.
        assertEquals(Long.valueOf(ExtJobs.idOf("C005")), sheet.getCell(NEW_ROW, 0).getEXTROWPKID());
        assertEquals(Long.valueOf(ExtJobs.idOf("C005")), sheet.getCell(NEW_ROW + 1, 0).getEXTROWPKID());
    }

    @Test
    public void lockedAreasLockedDataAndDisabledModelsAreNotSaved() {
        List<String> before = ExtJobs.stored();
        ExtDataHandleService service = new ExtDataHandleService();
        // A locked area is skipped without a message.
        service.putLockAreas(Set.of(ExtJobs.AREA));
        save(service, newRow("Store", "C004", "2026-03-20"));
        assertTrue(service.getMessage().isEmpty());

        // A lock record for SubA, Actual, FY2026 and M03 on this extended model blocks saving that
        // data.
        ExampleModel.row(ExtDataServiceHelper.LOCK_ENTITY, "model", ExampleModel.modelId(), "extmodel", ExtJobs.EXT_MODEL, "Entity", "SubA",
                "Scenario", "Actual", "Year", "FY2026", "Period", "M03");
        save(new ExtDataHandleService(), newRow("Store", "C004", "2026-03-20"));
        assertEquals(before, ExtJobs.stored());

        // A disabled model is skipped and reported in getMessage as area mapped to extended model.
        ExtJobs.setDisabled(true);
        service = new ExtDataHandleService();
        save(service, newRow("Store", "C004", "2026-03-20"));
        assertEquals(Map.of(ExtJobs.AREA, ExtJobs.EXT_MODEL), service.getMessage());
        assertEquals(before, ExtJobs.stored());
    }

    @Test
    public void theDeleteIsRolledBackWhenTheInsertFails() {
        // An impossible date makes the insert fail in the same save that deletes the emptied C002
        // row.
        SpreadManager sm = newRow("Store", "C004", "2026-13-45");
        ExtJobs.edit(sm, ExtJobs.FIRST_ROW + 1, null, null, null, null);
        try {
            save(new ExtDataHandleService(), sm);
            fail("unparsable date saved");
        } catch (EDSaveException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("签订日期"));
        }
        // The deletion is rolled back: C002 with 250.50 is still stored, and the count stays four.
        assertTrue(ExtJobs.stored().contains("C002:Store:250.50"));
        assertEquals(4, ExtJobs.stored().size());
    }

    @Test
    public void excelClientSavesTheRowsAndDeletesTheIdsAndEmptiedRows() {
        PositionInfo pos = ExtJobs.area(ExtJobs.buildSheet());
        EDSaveComInfo info = ExtJobs.excelInfo();
        // Adds a new C006 row, updates C001 to 150, and updates C003 with all values null, which
        // deletes it.
        info.addValue(new Object[] { "C006", "30", "2026-03-25" }, new String[] { "Online" });
        info.putUpdateValues(ExtJobs.idOf("C001"), new Object[] { "C001", "150", "2026-01-15" }, new String[] { "Online" });
        info.putUpdateValues(ExtJobs.idOf("C003"), new Object[3], new String[1]);
        // C002 is deleted by its id through delIds.
        List<Long> delIds = new ArrayList<>(List.of(ExtJobs.idOf("C002")));
        ExtDataHandleService.saveExtDatasForExcelClient(MODEL, subA, pos, info, new ArrayList<>(), Arrays.asList(info.getCols()), delIds);
        // Only C001, C006 and the Agent row C010 remain.
        assertEquals(List.of("C001:Online:150", "C006:Online:30", "C010:Agent:500"), ExtJobs.stored());

        EDSaveComInfo twice = ExtJobs.excelInfo();
        // Two new rows with the same contract C007 are refused by the unique check.
        twice.addValue(new Object[] { "C007", "1", "2026-03-25" }, new String[] { "Online" });
        twice.addValue(new Object[] { "C007", "2", "2026-03-26" }, new String[] { "Store" });
        assertTrue(refusal(() -> ExtDataHandleService.saveExtDatasForExcelClient(MODEL, subA, pos, twice, new ArrayList<>(),
                Arrays.asList(twice.getCols()), new ArrayList<>())).startsWith("拓展数据区域唯一性校验"));
    }

    @Test
    public void clearExtDataDeletesTheRowsOfThePageMembers() {
        // Clearing removes the rows of the page members. The M02 row lies outside them and stays.
        new ExtDataHandleService().clearExtData(ExtJobs.buildSheet(), MODEL, subA);
        assertTrue(ExtJobs.stored().isEmpty());
        assertEquals(1, QueryServiceHelper.query(ExtDataServiceHelper.ENTITY, "id", new QFilter[] { new QFilter("Period", "=", "M02") }).size());
    }

    @Test
    public void mergeOrgCheckAndRowCount() {
        SpreadManager sm = ExtJobs.loadedSheet(subA);
        PositionInfo pos = ExtJobs.area(sm);
        // The Group supplier is refused and SubA is allowed. A bare position G3:G4 without
        // extended info gives false.
        assertFalse(ExtDataHandleService.checkMergeOrgSave(ExampleModel.supplier("Group"), pos));
        assertTrue(ExtDataHandleService.checkMergeOrgSave(subA, pos));
        assertFalse(ExtDataHandleService.checkMergeOrgSave(subA, new PositionInfo("G3:G4")));
        // Once the extend structure no longer takes part in the merge, Group may save too.
        DynamicObject group = QueryServiceHelper.queryOne("bcm_structofextend", "id,model,number,name,isparticipmerge", null);
        group.set("isparticipmerge", false);
        SaveServiceHelper.save(new DynamicObject[] { group });
        assertTrue(ExtDataHandleService.checkMergeOrgSave(ExampleModel.supplier("Group"), pos));

        // Counts the rows that hold data: three on the loaded sheet and none on an empty one.
        assertEquals(3, (int) ExtDataHandleService.getHasDataRowMaxCount(sm, pos));
        assertEquals(0, (int) ExtDataHandleService.getHasDataRowMaxCount(ExtJobs.buildSheet(), pos));
    }

    /**
     * Returns a loaded sheet with one new row of amount 5 in the first free row.
     */
    private SpreadManager newRow(String channel, String contract, String signdate) {
        SpreadManager sm = ExtJobs.loadedSheet(subA);
        ExtJobs.edit(sm, NEW_ROW, channel, contract, "5", signdate);
        return sm;
    }

    private Map<PositionInfo, EDResultSet> save(ExtDataHandleService service, SpreadManager sm) {
        // Saves without cache ids, as for a sheet that was not read in pages.
        return service.saveExtData(sm, MODEL, subA, null);
    }

    private String refusal(SpreadManager sm) {
        return refusal(() -> save(new ExtDataHandleService(), sm));
    }

    /**
     * Runs a save that must be refused and returns the KDBizException message. A save that goes
     * through fails the test.
     */
    private static String refusal(Runnable save) {
        try {
            save.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("saved");
        // Unreachable after fail, which throws, but Java still requires a return.
        return null;
    }

    /**
     * What the host keeps for the next request: the cache ids and cursors of the pages read
     */
    private static void nextPage(List<DataModelDataSetInfo> page) {
        ThreadCache.put(ExtDataHandleService.DATAMODEL2DATASETCACHEID, ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(page));
        ThreadCache.put(ExtDataHandleService.ORIGINRANGE2CURSORS, ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(page));
    }

    private static List<String> keys(EDResultSet rs, String... cols) {
        List<String> keys = new ArrayList<>();
        while (rs.next()) {
            // Each entry is the contract followed by '|' and the value of every named column, for
            // example "C002|Store|SubA".
            keys.add(rs.getRow().getValue("contract") + Arrays.stream(cols).map(c -> "|" + rs.getRow().getValue(c)).collect(Collectors.joining()));
        }
        return keys;
    }
}
