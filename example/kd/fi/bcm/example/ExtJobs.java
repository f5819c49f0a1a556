/*
 * Builds a sheet with an extension area on EM_CONTRACT and runs the extension data services
 * against it one after another: query, save of user edits, save as the Excel client sends it, the
 * merge-org check with the row count, and clear. loadData writes the Channel tree, the extension
 * model with its fields and group, CM047 and five stored rows. buildSheet lays out the page,
 * header, area and sum formula; fill writes query results into the area as the host shows them,
 * and edit changes a row as a user would. Each step starts from loadedSheet so the row ids on the
 * cells are the ones stored at that moment, and stored reads the extension table directly to show
 * each effect.
 */
package kd.fi.bcm.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * Extension data of a sheet area bound to the extension model EM_CONTRACT (contract text, unique; amount
 * number; signdate date, required), floating on the user-defined dimension Channel (descendants of Direct). The header
 * row (line 2) holds the column numbers, the area is A3:E8 (Channel, contract, amount, signdate, source Entity) and C10
 * holds the sum formula "=EXTSUM(amount)".
 */
public final class ExtJobs {

    private static final String MODEL = ExampleModel.MODEL;

    public static final String EXT_MODEL = "EM_CONTRACT";

    public static final String GROUP = "EG_CONTRACT";

    /**
     * Six rows (zero-based 2 to 7) by five columns (A to E), one column per HEADER entry.
     */
    public static final String AREA = "A3:E8";

    /** First data row (0-based) of the area. */
    public static final int FIRST_ROW = 2;

    /**
     * Column numbers of the area in sheet order; Channel and Entity hold members, the other three
     * hold field values and are read from each EDRow by these numbers.
     */
    private static final String[] HEADER = { "Channel", "contract", "amount", "signdate", "Entity" };

    private ExtJobs() {
    }

    public static void run() {
        ExampleModel.load();
        loadData();
        OrgRelaMembSupplier subA = ExampleModel.supplier("SubA");
        System.out.println("== extension data: page SubA Actual FY2026 M03 EC(USD) EIRpt, area " + AREA + " of " + EXT_MODEL);

        SpreadManager sm = buildSheet();
        // queryExtData returns results per position, so the lookup uses the sheet's own
        // PositionInfo. Agent is outside the Direct scope and C009 is stored in M02, which leaves
        // C001, C002 and C003, sorted by contract.
        List<EDRow> rows = fill(sm, ExtDataHandleService.queryExtData(sm, MODEL, subA).get(area(sm)));
        System.out.println("queryExtData (Agent and M02 rows filtered out) -> " + rows);

        sm = loadedSheet(subA);
        // With C001, C002 and C003 in rows 2 to 4, these edits change C001, empty every field of
        // C002's row and write C004 into row 5, which carries no row id.
        edit(sm, FIRST_ROW, "Online", "C001", "120", "2026-01-15");
        edit(sm, FIRST_ROW + 1, null, null, null, null);
        edit(sm, FIRST_ROW + 3, "Store", "C004", "60", "2026-03-20");
        new ExtDataHandleService().saveExtData(sm, MODEL, subA, null);
        System.out.println("saveExtData (C001 120, C002 emptied, C004 added) -> stored " + stored());

        sm = loadedSheet(subA);
        EDSaveComInfo info = excelInfo();
        info.addValue(new Object[] { "C006", "30", "2026-03-25" }, new String[] { "Online" });
        // The update is addressed by C001's stored id, the add carries none; values follow the
        // cols order of excelInfo and the Channel member follows its dims.
        info.putUpdateValues(idOf("C001"), new Object[] { "C001", "150", "2026-01-15" }, new String[] { "Online" });
        // C004 exists at this point only because the saveExtData step above stored it.
        List<Long> delIds = new ArrayList<>(List.of(idOf("C004")));
        ExtDataHandleService.saveExtDatasForExcelClient(MODEL, subA, area(sm), info, new ArrayList<>(), Arrays.asList(info.getCols()), delIds);
        System.out.println("saveExtDatasForExcelClient (add C006, C001 150, delete C004) -> stored " + stored());

        sm = loadedSheet(subA);
        // Checks the area against the Group supplier and against SubA, then counts the data rows
        // of the loaded sheet.
        System.out.println("checkMergeOrgSave Group -> " + ExtDataHandleService.checkMergeOrgSave(ExampleModel.supplier("Group"), area(sm))
                + ", SubA -> " + ExtDataHandleService.checkMergeOrgSave(subA, area(sm)) + "; getHasDataRowMaxCount -> "
                + ExtDataHandleService.getHasDataRowMaxCount(sm, area(sm)));

        // Clears the area's rows for SubA's page; stored then shows what is left in M03.
        new ExtDataHandleService().clearExtData(sm, MODEL, subA);
        System.out.println("clearExtData -> stored " + stored());
    }

    /**
     * The extension model, its fields and group, the Channel dimension, CM047 = 2 and the extension rows.
     */
    public static void loadData() {
        long model = ExampleModel.modelId();
        ExampleModel.row("bcm_dimension", "model", model, "number", "Channel", "name", "渠道");
        // Tree: Channel holds Direct and Agent, Direct holds the leaves Online and Store; each
        // longnumber is the parent's joined with "!", e.g. Channel!Direct!Online.
        DynamicObject root = channelRow("Channel", null, false);
        DynamicObject direct = channelRow("Direct", root, false);
        channelRow("Online", direct, true);
        channelRow("Store", direct, true);
        channelRow("Agent", root, true);
        // The new model's id links the three field rows; their storage fields text1, num1 and
        // date1 are the columns extRow fills and stored and idOf read.
        long ext = ExampleModel.row("bcm_extendsmodel", "model", model, "number", EXT_MODEL, "name", "合同明细", "disabled", false).getLong("id");
        // contract is the only unique-checked field, signdate the only required one.
        ExampleModel.row("bcm_extendsmodelfield", "extmodel", ext, "number", "contract", "name", "合同号", "storagefield", "text1",
                "isnecessary", false, "uniquecheck", true);
        ExampleModel.row("bcm_extendsmodelfield", "extmodel", ext, "number", "amount", "name", "金额", "storagefield", "num1",
                "isnecessary", false, "uniquecheck", false);
        ExampleModel.row("bcm_extendsmodelfield", "extmodel", ext, "number", "signdate", "name", "签订日期", "storagefield", "date1",
                "isnecessary", true, "uniquecheck", false);
        ExampleModel.row("bcm_structofextend", "model", model, "number", GROUP, "name", "合同", "isparticipmerge", true);
        ExampleModel.row("epbs_paramsetting", "model", model, "number", "CM047", "json", "{\"config_num\":2}");
        // Four M03 rows and one M02 row, all for SubA and stored under currency USD; C010 sits on
        // Agent, outside the sheet's Direct scope.
        extRow("M03", "Online", "C001", "100", "2026-01-15");
        extRow("M03", "Store", "C002", "250.50", "2026-02-01");
        extRow("M03", "Online", "C003", "80", "2026-03-10");
        extRow("M03", "Agent", "C010", "500", "2026-03-01");
        extRow("M02", "Store", "C009", "40", "2026-02-20");
    }

    /**
     * A sheet with SubA's page, the header row, the extension area and the sum formula; no data.
     */
    public static SpreadManager buildSheet() {
        SpreadManager sm = new SpreadManager();
        // Every dimension but Channel is fixed on the page, so the area's rows vary only by
        // Channel.
        String[][] page = { { "Entity", "SubA" }, { "Scenario", "Actual" }, { "Year", "FY2026" }, { "Period", "M03" },
                { "Currency", "EC" }, { "Process", "EIRpt" }, { "AuditTrail", "EntityInput" } };
        for (String[] dim : page) {
            sm.getFilter().getPageDomain().addDimension(ExampleModel.dimension(dim[0], dim[1]));
        }
        Sheet sheet = sheet(sm);
        for (int col = 0; col < HEADER.length; col++) {
            // The header goes one row above the first data row, into A2:E2, and each header cell
            // also carries its column number under "extcolnumber".
            Cell cell = sheet.getCell(FIRST_ROW - 1, col);
            cell.setValue(HEADER[col]);
            cell.getUserObject().put("extcolnumber", HEADER[col]);
        }
        // Row 9 lies below the area's last row 7, so the label in B10 and the formula in C10 stay
        // outside the extension rows.
        sheet.getCell(9, 1).setValue("合计");
        sheet.getCell(9, 2).setValue("=EXTSUM(amount)");
        ExtendInfo ext = new ExtendInfo(GROUP, EXT_MODEL);
        Dimension channel = channelDim();
        FloatDimInfo floatDim = new FloatDimInfo(channel, null, PositionInfo.FloatMemDisplayPattern.NAME);
        // Only descendants of Direct are in scope, so Online and Store qualify and Agent does not.
        floatDim.getDynaMembScopes().add(new DynaMembScopeInfo(channelMember(channel, "Direct"), QueryMemberDetailsHelper.DESCENDANTS, false));
        ext.getFloatdims().add(floatDim);
        // Entity is not among the columns; fill writes each row's Entity member into column E, and
        // the data source org is set to show.
        ext.getCols().addAll(Arrays.asList("Channel", "contract", "amount", "signdate"));
        // Sorting by contract ascending fixes the row order the later steps count on: C001, C002,
        // C003.
        ext.getSortInfos().add("contract asc");
        ext.setShowDataSourceOrg(true);
        PositionInfo pos = new PositionInfo(AREA);
        pos.setExtendInfo(ext);
        sm.getAreaManager().addPosition(pos, new RowDimDomain(), new ColumnDimDomain());
        return sm;
    }

    /**
     * A new sheet filled with what queryExtData returns.
     */
    public static SpreadManager loadedSheet(OrgRelaMembSupplier supplier) {
        SpreadManager sm = buildSheet();
        // The result for the sheet's single area is written in, each row keeping its stored id on
        // every cell.
        fill(sm, ExtDataHandleService.queryExtData(sm, MODEL, supplier).get(area(sm)));
        return sm;
    }

    public static PositionInfo area(SpreadManager sm) {
        return sm.getAreaManager().getPostionInfoSet().iterator().next();
    }

    public static Sheet sheet(SpreadManager sm) {
        return sm.getBook().getSheet(0);
    }

    /**
     * Writes the rows into the (empty) area as the host shows them: members in the Channel and Entity cells, the row
     * id on every cell of the row.
     */
    public static List<EDRow> fill(SpreadManager sm, EDResultSet rs) {
        List<EDRow> rows = new ArrayList<>();
        // Rows go down from FIRST_ROW in result order, so the area must start empty; a seventh row
        // would land in row 8, past the area.
        while (rs.next()) {
            EDRow row = rs.getRow();
            int r = FIRST_ROW + rows.size();
            rows.add(row);
            // Channel and Entity cells get a member with its id plus the member name as text;
            // columns 1 to 3 get the raw field values.
            setMember(sheet(sm).getCell(r, 0), channelMember((String) row.getValue("Channel")));
            for (int col = 1; col < 4; col++) {
                sheet(sm).getCell(r, col).setValue(row.getValue(HEADER[col]));
            }
            setMember(sheet(sm).getCell(r, 4), ExampleModel.dimMember(ExampleModel.dimension("Entity"), (String) row.getValue("Entity")));
            for (int col = 0; col < HEADER.length; col++) {
                // Every cell of the row, the Entity cell included, carries the stored row id under
                // "extrowpkid".
                sheet(sm).getCell(r, col).getUserObject().put("extrowpkid", row.getPkId());
            }
        }
        return rows;
    }

    /**
     * A user edit of an area row; a null channel empties the Channel cell.
     */
    public static void edit(SpreadManager sm, int row, String channel, String contract, Object amount, Object signdate) {
        Cell channelCell = sheet(sm).getCell(row, 0);
        // The old Channel member is removed first, so after the edit the cell holds at most the
        // new one.
        if (channelCell.getMemberFromUserObject() != null) {
            channelCell.getMemberFromUserObject().clear();
        }
        channelCell.setValue(null);
        if (channel != null) {
            setMember(channelCell, channelMember(channelDim(), channel));
        }
        // Columns B to D take contract, amount and signdate; column E and the row ids stay as they
        // were, so C002's emptied row keeps its id.
        Object[] values = { contract, amount, signdate };
        for (int col = 1; col < 4; col++) {
            sheet(sm).getCell(row, col).setValue(values[col - 1]);
        }
        // Only the Channel cell is flagged as changed; the field cells just receive new values.
        channelCell.setChangeVal(true);
    }

    /**
     * Save info as the Excel client sends it: SubA's page, columns contract, amount, signdate and dimension Channel.
     */
    public static EDSaveComInfo excelInfo() {
        // Same page as buildSheet, so the info addresses the same stored rows.
        EDSaveComInfo info = new EDSaveComInfo(MODEL, GROUP, EXT_MODEL);
        String[][] page = { { "Entity", "SubA" }, { "Scenario", "Actual" }, { "Year", "FY2026" }, { "Period", "M03" },
                { "Currency", "EC" }, { "Process", "EIRpt" }, { "AuditTrail", "EntityInput" } };
        for (String[] dim : page) {
            info.addfixedDimension(dim[0], dim[1]);
        }
        // cols leaves out Channel, which goes in dims; addValue and putUpdateValues pass values
        // and dimension members in these two orders.
        info.setCols(new String[] { "contract", "amount", "signdate" });
        info.setDims(new String[] { "Channel" });
        return info;
    }

    /** SubA's stored M03 rows, e.g. "C001:Online:100". */
    public static List<String> stored() {
        // Only SubA's M03 rows count; right after loadData these are C001, C002, C003 and C010,
        // the last one on Agent.
        QFilter filter = new QFilter("Entity", "=", "SubA").and("Period", "=", "M03");
        return QueryServiceHelper.query(ExtDataServiceHelper.ENTITY, "text1,Channel,num1", filter.toArray()).stream()
                .map(r -> r.getString("text1") + ":" + r.getString("Channel") + ":" + r.getBigDecimal("num1"))
                .sorted().collect(Collectors.toList());
    }

    public static long idOf(String contract) {
        // Matches on the contract in text1 alone, with no model or period filter, and returns that
        // row's id.
        return QueryServiceHelper.queryOne(ExtDataServiceHelper.ENTITY, "id", new QFilter[] { new QFilter("text1", "=", contract) }).getLong("id");
    }

    public static void setDisabled(boolean disabled) {
        // The model row is read by number, changed and saved back; run never calls this.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,model,number,name,disabled",
                new QFilter[] { new QFilter("number", "=", EXT_MODEL) });
        model.set("disabled", disabled);
        SaveServiceHelper.save(new DynamicObject[] { model });
    }

    private static void setMember(Cell cell, DimMember member) {
        // The member goes into the cell's user object and its name into the value; the members
        // here use their number as name, so Online shows as Online.
        cell.addDim2UserObject(member);
        cell.setValue(member.getName());
    }

    public static Dimension channelDim() {
        // A new Dimension each call, over the member table channelRow writes.
        return new Dimension("渠道", "Channel", "bcm_userdefinedmembertree");
    }

    /**
     * A Channel member of the sheet, with its id.
     */
    public static DimMember channelMember(String number) {
        return channelMember(channelDim(), number);
    }

    private static DimMember channelMember(Dimension channel, String number) {
        // The number doubles as name; the id comes from the model's Channel members, so loadData
        // must have run.
        DimMember member = new DimMember(number, number, null, channel);
        member.setId(MemberReader.findMemberByNumber(MODEL, "Channel", number).getId());
        return member;
    }

    private static DynamicObject channelRow(String number, DynamicObject parent, boolean leaf) {
        // The root gets parent 0; a child takes its parent's id and longnumber, so parents must be
        // written first.
        return ExampleModel.row("bcm_userdefinedmembertree", "model", ExampleModel.modelId(), "dimension", "Channel", "number", number,
                "name", number, "isleaf", leaf, "parent", parent == null ? 0L : parent.getLong("id"),
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
    }

    private static void extRow(String period, String channel, String contract, String amount, String signdate) {
        // All rows share SubA, Actual, FY2026, USD, EIRpt and EntityInput under parent org Group;
        // only period, channel and the three fields vary.
        Object[] values = { "model", ExampleModel.modelId(), "extmodel", EXT_MODEL, "Entity", "SubA", "Scenario", "Actual", "Year", "FY2026",
                "Period", period, "Currency", "USD", "Process", "EIRpt", "AuditTrail", "EntityInput", "parentorg", "Group", "Channel", channel,
                "text1", contract, "num1", new BigDecimal(amount), "date1", date(signdate) };
        ExampleModel.row(ExtDataServiceHelper.ENTITY, values);
    }

    private static Date date(String text) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range date such as month 13
            // rolls over instead of failing; only unparsable text becomes
            // IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
