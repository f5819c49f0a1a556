/*
 * Checks the sheet layout built from row and column dimension lists: header placement, row and
 * column spans, which cells are data cells and the member path each data cell saves. Each test
 * loads the example model first, then builds a template from dimensions and reads its first sheet.
 * The last test expects a RuntimeException with a fixed message when a dimension has no members.
 */
package kd.fi.bcm.spread.domain.view.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.TemplateJobs;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

public class ViewTemplateBuilderTest {

    @Before
    public void load() {
        ExampleModel.load();
    }

    private static Sheet build(IDimension[] rows, IDimension[] cols) {
        return TemplateJobs.template(rows, cols).getBook().getSheet(0);
    }

    @Test
    public void buildsHeadersSpansAndDataCells() {
        Sheet sheet = build(new IDimension[] { ExampleModel.dimension("Entity", "SubA", "SubB"),
                ExampleModel.dimension("Account", "Revenue", "Cost", "Note") },
                new IDimension[] { ExampleModel.dimension("Period", "M01", "M02") });

        // One column dimension gives 1 header row, and 2 entities times 3 accounts give 6 rows, so
        // 1 + 6 = 7. The columns are 2 row dimensions plus 2 periods, 4 in all.
        assertEquals(7, sheet.getRowCount());
        assertEquals(4, sheet.getColumnCount());
        assertEquals("Entity", sheet.getCell(0, 0).getValue());
        assertEquals("Account", sheet.getCell(0, 1).getValue());
        assertEquals("M02", sheet.getCell(0, 3).getValue());
        assertEquals("SubB", sheet.getCell(4, 0).getValue());
        // The Entity cell at (1,0) spans the 3 account rows of SubA. (3,0), inside that span,
        // shares the same span object, while the leaf account cell (1,1) has none.
        assertEquals(3, sheet.getCell(1, 0).getSpanInfo().getRowcount());
        assertSame(sheet.getCell(1, 0).getSpanInfo(), sheet.getCell(3, 0).getSpanInfo());
        assertNull(sheet.getCell(1, 1).getSpanInfo());
        // Row 5 is 1 header row, plus 3 for SubB's block, plus 1 for Cost, giving 5. Column 3 is 2
        // row dimensions plus M02's index 1. The save format lists the row members, then the
        // column members.
        Cell data = sheet.getCell(5, 3);
        assertTrue(data.isMdDataDomain());
        assertEquals("SubB|Cost|M02", String.join("|", data.toSaveFormat()));
        // (5,1) holds the account header, not a data value.
        assertFalse(sheet.getCell(5, 1).isMdDataDomain());
    }

    @Test
    public void nestsThreeRowDimensionsAndTwoColumnDimensions() {
        Sheet sheet = build(new IDimension[] { ExampleModel.dimension("Entity", "SubA", "SubB"),
                ExampleModel.dimension("Account", "Revenue", "Cost", "Note"), ExampleModel.dimension("Currency", "CNY", "USD") },
                new IDimension[] { ExampleModel.dimension("Year", "FY2025", "FY2026"), ExampleModel.dimension("Period", "M01", "M02") });

        // Year and Period take 2 header rows, and the data rows number 2 × 3 × 2 = 12. The columns
        // are 3 row dimensions plus 2 years × 2 periods, 4 in all.
        assertEquals(2 + 12, sheet.getRowCount());
        assertEquals(3 + 4, sheet.getColumnCount());
        assertEquals(2, sheet.getCell(0, 0).getSpanInfo().getRowcount());
        // (0,0) spans both header rows. Each entity spans 3 accounts × 2 currencies = 6 rows.
        assertEquals(6, sheet.getCell(2, 0).getSpanInfo().getRowcount());
        // SubB's block starts after the 2 header rows and SubA's 6 rows: 2 + 6 = 8.
        assertEquals("SubB", sheet.getCell(8, 0).getValue());
        assertEquals(2, sheet.getCell(2, 1).getSpanInfo().getRowcount());
        // Row 9 is 8 + Revenue's index 0 × 2 + USD's index 1. Its currency cell is a leaf, so it
        // has no span.
        assertEquals("Revenue", sheet.getCell(9, 1).getValue());
        assertEquals("USD", sheet.getCell(9, 2).getValue());
        assertNull(sheet.getCell(9, 2).getSpanInfo());
        // FY2026 starts at column 3 + 2 = 5 and spans its two periods. M01 sits below it in the
        // second header row.
        assertEquals(2, sheet.getCell(0, 5).getSpanInfo().getColcount());
        assertEquals("FY2026", sheet.getCell(0, 5).getValue());
        assertEquals("M01", sheet.getCell(1, 5).getValue());
        // (9,6) combines row 9's members with FY2026 (columns 5 to 6) and M02 (column 6).
        assertEquals("SubB|Revenue|USD|FY2026|M02", String.join("|", sheet.getCell(9, 6).toSaveFormat()));
    }

    @Test
    public void refusesADomainWithoutMembers() {
        try {
            // A Period created with no members leaves the column domain empty. fail() throws
            // AssertionError, which is not a RuntimeException, so the catch below does not swallow
            // it if build returns normally.
            build(new IDimension[] { ExampleModel.dimension("Entity", "SubA") }, new IDimension[] { ExampleModel.dimension("Period") });
            fail();
        } catch (RuntimeException e) {
            assertEquals("行列维不允许为空。", e.getMessage());
        }
    }
}
