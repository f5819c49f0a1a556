/*
 * Checks how FillDataUtils turns a template cell's members into lookup keys, on a sheet whose
 * single row is Entity SubA and Account Revenue and whose columns are Currency EC, PC and CNY.
 * Keys join member numbers with |. The virtual currency lists from getVirtualCurr replace the EC
 * and PC placeholders, and getNumberForDCTrain picks which number a member contributes.
 */
package kd.fi.bcm.spread.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.TemplateJobs;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Row;

public class FillDataUtilsTest {

    private Sheet sheet;

    @Before
    public void load() {
        ExampleModel.load();
        // Cells (1,2), (1,3) and (1,4) are then the EC, PC and CNY cells of that row.
        sheet = TemplateJobs.template(new IDimension[] { ExampleModel.dimension("Entity", "SubA"), ExampleModel.dimension("Account", "Revenue") },
                new IDimension[] { ExampleModel.dimension("Currency", "EC", "PC", "CNY") }).getBook().getSheet(0);
    }

    @Test
    public void buildsTheKeysOfATemplateCell() {
        Cell ec = sheet.getCell(1, 2);
        // Inserts a null member at index 1; the keys below still read SubA|Revenue|EC, so null
        // members are skipped.
        ec.getMemberFromUserObject().add(1, null);
        List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(ExampleModel.memberId("Entity", "SubA"));

        // For SubA the virtual list turns EC into USD and PC into CNY.
        assertEquals("SubA|Revenue|USD", FillDataUtils.combineMemberKey(ec, virtualCurr));
        assertEquals("SubA|Revenue|CNY", FillDataUtils.combineMemberKey(sheet.getCell(1, 3), virtualCurr));
        assertEquals("SubA|Revenue|EC", FillDataUtils.combineMemberKey(ec));
        assertEquals("SubA|Revenue|EC", FillDataUtils.combineKey(ec));
        assertEquals("SubA|Revenue|EC", FillDataUtils.combineKeyForDC(ec));
        // combineOrgEcKey joins without separators and appends the org's relation member
        // Group_SubA.
        assertEquals("SubARevenueECGroup_SubA", FillDataUtils.combineOrgEcKey(ec, ExampleModel.supplier("SubA")));

        Map<String, Object> cols = new HashMap<>();
        cols.put("fentity", "SubA");
        cols.put("faccount", "Revenue");
        cols.put("fcurrency", "EC");
        assertTrue(FillDataUtils.matched(ec, new Row(cols)));
        cols.put("faccount", "Cost");
        assertFalse(FillDataUtils.matched(ec, new Row(cols)));
        cols.remove("faccount");
        // A row missing the account column does not match.
        assertFalse(FillDataUtils.matched(ec, new Row(cols)));
    }

    @Test
    public void replacesEcAndPcOnlyWithTwoVirtualCurrencies() {
        List<DimMember> virtualCurr = new FillDataUtils().getVirtualCurr_EXP(ExampleModel.memberId("Entity", "SubB"));
        assertEquals("HKD", virtualCurr.get(0).getNumber());
        assertEquals("CNY", virtualCurr.get(1).getNumber());

        // A one-element list leaves EC unchanged; replacement needs both virtual currencies.
        assertEquals("SubA|Revenue|EC", FillDataUtils.combineMemberKey(sheet.getCell(1, 2), virtualCurr.subList(0, 1)));
        // A null list leaves PC as it is.
        assertEquals("SubA|Revenue|PC", FillDataUtils.combineMemberKey(sheet.getCell(1, 3), null));
        assertEquals("SubA|Revenue|CNY", FillDataUtils.combineMemberKey(sheet.getCell(1, 4), virtualCurr));
        assertTrue(FillDataUtils.getVirtualCurr(null).isEmpty());
    }

    @Test
    public void takesTheNumberForDcTrainByPrecedence() {
        List<?> members = sheet.getCell(1, 2).getMemberFromUserObject();
        DimMember entity = (DimMember) members.get(0);
        DimMember currency = (DimMember) members.get(2);
        assertEquals("EC", FillDataUtils.getNumberForDCTrain(currency, false));
        // Even with number USD and original EC, the DC number stays EC; the entity's par_SonNum
        // Group_SubA then replaces SubA in combineKeyForDC.
        currency.setOriNumber("EC");
        currency.setNumber("USD");
        entity.setPar_SonNum("Group_SubA");
        assertEquals("EC", FillDataUtils.getNumberForDCTrain(currency, false));
        assertEquals("Group_SubA|Revenue|EC", FillDataUtils.combineKeyForDC(sheet.getCell(1, 2)));

        DimMember year = ExampleModel.dimMember(ExampleModel.dimension("Year"), "FY2025");
        year.setOriNumber("LastYear");
        // For Year, the original LastYear is used when the flag is false and the current FY2025
        // when it is true; an original of CurrentYear still yields FY2025.
        assertEquals("LastYear", FillDataUtils.getNumberForDCTrain(year, false));
        assertEquals("FY2025", FillDataUtils.getNumberForDCTrain(year, true));
        year.setOriNumber("CurrentYear");
        assertEquals("FY2025", FillDataUtils.getNumberForDCTrain(year, false));
    }
}
