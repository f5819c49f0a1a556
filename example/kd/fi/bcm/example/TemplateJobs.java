/*
 * Builds report templates from row and column dimension domains with ViewTemplateBuilder and
 * registers each data area, whose A1 range template derives from the header spans through pos. run
 * prints one template's grid and the two cell keys FillDataUtils forms for a currency cell; the
 * other jobs use template, pos and numbers.
 */
package kd.fi.bcm.example;

import java.util.List;
import java.util.stream.Collectors;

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
import kd.fi.bcm.spread.util.FillDataUtils;

/**
 * Report templates and cell keys.
 */
public final class TemplateJobs {

    private TemplateJobs() {
    }

    public static void run() {
        ExampleModel.load();
        System.out.println("== report template: rows Entity x Account, columns Period");
        printGrid(template(new IDimension[] { ExampleModel.dimension("Entity", "SubA", "SubB"),
                ExampleModel.dimension("Account", "Revenue", "Cost") },
                new IDimension[] { ExampleModel.dimension("Period", "M01", "M02") }).getBook().getSheet(0));

        System.out.println("== cell keys: Entity(SubA) x Account(Revenue) by Currency(EC, PC)");
        Sheet sheet = template(new IDimension[] { ExampleModel.dimension("Entity", "SubA"), ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Currency", "EC", "PC") }).getBook().getSheet(0);
        List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(ExampleModel.memberId("Entity", "SubA"));
        // Columns 0 and 1 hold the Entity and Account headers and row 0 the currency header, so
        // (1, 3) is the PC data cell.
        Cell pc = sheet.getCell(1, 3);
        System.out.println("PC cell: combineMemberKey=" + FillDataUtils.combineMemberKey(pc, virtualCurr) + " combineKeyForDC="
                + FillDataUtils.combineKeyForDC(pc));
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
        // The column domain's header rows give the area's top row and the row domain's header
        // columns its left column; one Period row above and two columns for Entity and Account put
        // the top-left corner at C2.
        int top = cols.getSpanInfo().getRowcount(), left = rows.getSpanInfo().getColcount();
        // The area spans as many columns as the column domain and as many rows as the row domain;
        // with 4 rows and 2 columns from C2 it becomes C2:D5.
        sm.getAreaManager().addPosition(new PositionInfo(pos(left, top) + ":" + pos(left + cols.getSpanInfo().getColcount() - 1,
                top + rows.getSpanInfo().getRowcount() - 1)), rows, cols);
        return sm;
    }

    /**
     * A1 reference of a zero-based column and row.
     */
    public static String pos(int col, int row) {
        String letters = "";
        // Bijective base 26 with n 1-based: col 25 gives Z, and col 27 gives n 28, letter B, then
        // n 1, letter A, so AB.
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            letters = (char) ('A' + (n - 1) % 26) + letters;
        }
        // Rows are 1-based in A1 form, so pos(0, 0) is A1.
        return letters + (row + 1);
    }

    /**
     * Prints each cell's value, its merge span as [rows x cols] and "*" for a data cell.
     */
    private static void printGrid(Sheet sheet) {
        for (int r = 0; r < sheet.getRowCount(); r++) {
            StringBuilder line = new StringBuilder();
            for (Cell cell : sheet.getRow(r, true)) {
                String text = cell.getValue() == null ? "" : cell.getValue().toString();
                if (cell.getSpanInfo() != null) {
                    text += "[" + cell.getSpanInfo().getRowcount() + "x" + cell.getSpanInfo().getColcount() + "]";
                }
                // Each cell is padded to 16 characters; the trailing blanks of the line are cut
                // before printing.
                line.append(String.format("%-16s", cell.isMdDataDomain() ? "*" + text : text));
            }
            System.out.println(line.toString().replaceAll("\\s+$", ""));
        }
    }

    public static String numbers(List<? extends IDimMember> members) {
        // A DimMember with an original number prints as number(original); members are joined by
        // "|" inside brackets, and an empty list prints [].
        return members.stream().map(m -> m.getNumber() + (m instanceof DimMember && ((DimMember) m).getOriNumber() != null
                ? "(" + ((DimMember) m).getOriNumber() + ")" : "")).collect(Collectors.joining("|", "[", "]"));
    }
}
