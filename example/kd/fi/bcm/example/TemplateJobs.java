package kd.fi.bcm.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ViewTemplateBuilder;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.model.schema.DimTableDef;
import kd.fi.bcm.spread.util.FillDataUtils;

/**
 * J1 report templates and J2 cell keys.
 */
public final class TemplateJobs {

    private TemplateJobs() {
    }

    public static void run() {
        ExampleModel.load();
        System.out.println("== J1 report template: Entity(SubA, SubB) x Account(Revenue, Cost, Note) by Period(M01, M02)");
        SpreadManager sm = template(new IDimension[] { ExampleModel.dimension("Entity", "SubA", "SubB"),
                ExampleModel.dimension("Account", "Revenue", "Cost", "Note") },
                new IDimension[] { ExampleModel.dimension("Period", "M01", "M02") });
        printGrid(sm.getBook().getSheet(0));
        try {
            template(new IDimension[] { ExampleModel.dimension("Entity", "SubA") }, new IDimension[] { ExampleModel.dimension("Period") });
        } catch (RuntimeException e) {
            System.out.println("empty column domain refused: " + e.getMessage());
        }

        System.out.println("== J2 cell keys: Entity(SubA) x Account(Revenue) by Currency(EC, PC, CNY)");
        Sheet sheet = template(new IDimension[] { ExampleModel.dimension("Entity", "SubA"), ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Currency", "EC", "PC", "CNY") }).getBook().getSheet(0);
        long subA = ExampleModel.memberId("Entity", "SubA");
        List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(subA);
        System.out.println("getVirtualCurr(SubA) = " + numbers(virtualCurr) + ", getVirtualCurr_EXP(SubA) = "
                + numbers(new FillDataUtils().getVirtualCurr_EXP(subA)));
        OrgRelaMembSupplier orgCurrency = new OrgRelaMembSupplier(ExampleModel.MODEL, subA, "Actual", "FY2026", "M03") {
            private static final long serialVersionUID = 1L;

            @Override
            public String access(String org) {
                return TransMemberUtil.transOrgAndCurbyOrgId(get_modelId(), ExampleModel.memberId("Entity", org), null, "EC", 0L, 0L).p2;
            }
        };
        for (int c = 2; c <= 4; c++) {
            Cell cell = sheet.getCell(1, c);
            System.out.println("cell(1," + c + "): combineMemberKey=" + FillDataUtils.combineMemberKey(cell, virtualCurr)
                    + " without virtual currencies=" + FillDataUtils.combineMemberKey(cell) + " combineOrgEcKey="
                    + FillDataUtils.combineOrgEcKey(cell, orgCurrency) + " combineKey=" + FillDataUtils.combineKey(cell)
                    + " combineKeyForDC=" + FillDataUtils.combineKeyForDC(cell));
        }
        Cell ec = sheet.getCell(1, 2);
        Map<String, Object> cols = new HashMap<>();
        for (IDimMember m : ec.getMemberFromUserObject()) {
            cols.put(DimTableDef.searchByCode(m.getDimension().getUqCode()).getTblColName(), m.getNumber());
        }
        System.out.println("matched(cell(1,2), row " + cols + ") = " + FillDataUtils.matched(ec, new Row(cols)));
        cols.put(DimTableDef.ACCOUNT.getTblColName(), "Cost");
        System.out.println("matched(cell(1,2), row " + cols + ") = " + FillDataUtils.matched(ec, new Row(cols)));
        DimMember currency = (DimMember) ec.getMemberFromUserObject().get(2);
        currency.setOriNumber("EC");
        currency.setNumber("USD");
        ((DimMember) ec.getMemberFromUserObject().get(0)).setPar_SonNum("Group_SubA");
        System.out.println("after EC resolved to USD and SubA given its relation number: combineKeyForDC="
                + FillDataUtils.combineKeyForDC(ec));
    }

    /**
     * Builds a report template on a new report from a row domain and a column domain, and registers its data area.
     */
    public static SpreadManager template(IDimension[] rowDims, IDimension[] colDims) {
        SpreadManager sm = new SpreadManager();
        RowDimDomain rows = new RowDimDomain();
        ColumnDimDomain cols = new ColumnDimDomain();
        for (IDimension d : rowDims) {
            rows.addDimension(d);
        }
        for (IDimension d : colDims) {
            cols.addDimension(d);
        }
        new ViewTemplateBuilder(sm.getBook().getSheet(0), sm.getFilter(), rows, cols).buildStruct();
        int top = cols.getSpanInfo().getRowcount(), left = rows.getSpanInfo().getColcount();
        sm.getAreaManager().addPosition(new PositionInfo(pos(left, top) + ":" + pos(left + cols.getSpanInfo().getColcount() - 1,
                top + rows.getSpanInfo().getRowcount() - 1)), rows, cols);
        return sm;
    }

    /**
     * A1 reference of a zero-based column and row.
     */
    public static String pos(int col, int row) {
        String letters = "";
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            letters = (char) ('A' + (n - 1) % 26) + letters;
        }
        return letters + (row + 1);
    }

    /**
     * Prints each cell's value, its merge span as [rows x cols] and "*" for a data cell, then each data cell's members.
     */
    public static void printGrid(Sheet sheet) {
        for (int r = 0; r < sheet.getRowCount(); r++) {
            StringBuilder line = new StringBuilder();
            for (Cell cell : sheet.getRow(r, true)) {
                String text = cell.getValue() == null ? "" : cell.getValue().toString();
                if (cell.getSpanInfo() != null) {
                    text += "[" + cell.getSpanInfo().getRowcount() + "x" + cell.getSpanInfo().getColcount() + "]";
                }
                line.append(String.format("%-16s", cell.isMdDataDomain() ? "*" + text : text));
            }
            System.out.println(line.toString().replaceAll("\\s+$", ""));
        }
        for (int r = 0; r < sheet.getRowCount(); r++) {
            for (Cell cell : sheet.getRow(r, true)) {
                if (cell.isMdDataDomain()) {
                    System.out.println("  data cell(" + r + "," + cell.getCol() + ") members " + numbers(cell.getMemberFromUserObject()));
                }
            }
        }
    }

    public static String numbers(List<? extends IDimMember> members) {
        return members.stream().map(m -> m.getNumber() + (m instanceof DimMember && ((DimMember) m).getOriNumber() != null
                ? "(" + ((DimMember) m).getOriNumber() + ")" : "")).collect(Collectors.joining("|", "[", "]"));
    }
}
