/*
 * Builds a small demo consolidation model in memory and indexes its member rows for lookup. load
 * first clears the ORM store, the OLAP cubes, the thread cache and MEMBERS. It then saves the
 * model row, one bcm_dimension row for each DIMENSIONS entry and a member tree for each dimension,
 * recording every member row in MEMBERS under "dim|number". member, memberId, dimMember, dimension
 * and supplier all read MEMBERS and modelId. load must therefore run before any of them, and each
 * load discards the rows of the previous one.
 */
package kd.fi.bcm.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * The example's model "DEMO", loaded into the platform stand-in's entity store.
 */
public final class ExampleModel {

    public static final String MODEL = "DEMO";

    /**
     * Each entry holds the dimension number, its display name, then members written as
     * "number>parent". A dimension with members also gets a root member named after the dimension,
     * created first because member looks each parent up in MEMBERS. For example, "SubA>Group" is
     * saved under Group, which sits under the root Entity. Extends has no members, so it gets no
     * root.
     */
    private static final String[][] DIMENSIONS = {
            { "Entity", "组织", "Group>Entity", "SubA>Group", "SubB>Group" },
            { "Account", "科目", "Revenue>Account", "Cost>Account", "Note>Account" },
            { "Scenario", "情景", "Actual>Scenario" },
            { "Year", "财年", "FY2025>Year", "FY2026>Year" },
            { "Period", "期间", "M01>Period", "M02>Period", "M03>Period", "M04>Period", "M05>Period", "M06>Period",
                    "M07>Period", "M08>Period", "M09>Period", "M10>Period", "M11>Period", "M12>Period" },
            { "Currency", "币种", "CNY>Currency", "USD>Currency", "HKD>Currency", "EC>Currency", "PC>Currency" },
            { "Process", "过程", "EIRpt>Process", "ERAdj>Process", "RAdj>Process", "ERpt>Process", "CT>Process" },
            { "AuditTrail", "审计线索", "EntityInput>AuditTrail", "CWP>AuditTrail" },
            { "InterCompany", "往来组织", "ICNone>InterCompany" },
            { "MyCompany", "我方组织", "MCNone>MyCompany" },
            { "Extends", "拓展", } };

    /**
     * Keyed "dim|number", for example "Entity|SubA".
     */
    private static final Map<String, DynamicObject> MEMBERS = new HashMap<>(64);

    /**
     * Id of the model row saved by the last load; it is 0 before any load.
     */
    private static long modelId;

    private ExampleModel() {
    }

    /**
     * Empties the store, the cubes and the thread cache, then loads the model.
     */
    public static void load() {
        ORM.reset();
        OlapServer.reset();
        ThreadCache.clear();
        MEMBERS.clear();
        // The model row is saved first because every dimension and member row stores its id.
        DynamicObject model = row("bcm_model", "number", MODEL, "name", "示例模型");
        modelId = model.getLong("id");
        for (String[] dim : DIMENSIONS) {
            row("bcm_dimension", "model", modelId, "number", dim[0], "name", dim[1]);
            // The root member is created only for dimensions that list members.
            if (dim.length > 2) {
                member(dim[0], dim[0], null);
            }
            for (int i = 2; i < dim.length; i++) {
                // Every member entry must contain a ">"; without one, numberAndParent[1] throws.
                String[] numberAndParent = dim[i].split(">");
                member(dim[0], numberAndParent[0], numberAndParent[1]);
            }
        }
        // row() has already saved Note, so the text datatype is set on the indexed row and saved
        // again.
        member("Account", "Note").set("datatype", "TXT");
        save(member("Account", "Note"));
        // The Currency members already exist at this point because the Currency entry is processed
        // in the loop above.
        currency("Group", "CNY");
        currency("SubA", "USD");
        currency("SubB", "HKD");
    }

    public static long modelId() {
        return modelId;
    }

    /**
     * The member row of a dimension.
     */
    public static DynamicObject member(String dim, String number) {
        // Returns null for an unknown pair or before load.
        return MEMBERS.get(dim + "|" + number);
    }

    public static long memberId(String dim, String number) {
        // Throws NullPointerException if the member was never loaded.
        return member(dim, number).getLong("id");
    }

    /**
     * A report member with the member's id and name.
     */
    public static DimMember dimMember(Dimension dimension, String number) {
        DynamicObject row = member(dimension.getNumber(), number);
        // A member not in MEMBERS still yields a report member, using its number as the name and
        // id 0.
        DimMember m = new DimMember(row == null ? number : row.getString("name"), number, null, dimension);
        m.setId(row == null ? 0 : row.getLong("id"));
        return m;
    }

    /**
     * A report dimension holding the given members, in that order.
     */
    public static Dimension dimension(String dim, String... numbers) {
        // The display name comes from the dimension's root member row (key "dim|dim"). A dimension
        // without members, such as Extends, falls back to its number.
        DynamicObject row = MEMBERS.get(dim + "|" + dim);
        Dimension dimension = new Dimension(row == null ? dim : row.getString("name"), dim,
                DimEntityNumEnum.getEntieyNumByNumber(dim));
        for (String number : numbers) {
            dimension.getMembers().add(dimMember(dimension, number));
        }
        return dimension;
    }

    /**
     * The report context of an org: scenario Actual, year FY2026, period M03.
     */
    public static OrgRelaMembSupplier supplier(String orgNumber) {
        // memberId throws for an org number that was not loaded.
        return new OrgRelaMembSupplier(MODEL, memberId("Entity", orgNumber), "Actual", "FY2026", "M03");
    }

    /**
     * Saves a row of any entity from property/value pairs.
     */
    public static DynamicObject row(String entity, Object... propsAndValues) {
        DynamicObject row = ORM.create().newDynamicObject(entity);
        // Arguments are read as property/value pairs, so property names must be Strings and an odd
        // count throws on the last pair.
        for (int i = 0; i < propsAndValues.length; i += 2) {
            row.set((String) propsAndValues[i], propsAndValues[i + 1]);
        }
        // The row is saved before it is returned, and callers read its id afterwards.
        return save(row);
    }

    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }

    /**
     * The parent must already be in MEMBERS. A root gets isleaf false, a child gets isleaf true,
     * and longnumber chains numbers with "!". For example, Entity gives "Entity", Group gives
     * "Entity!Group" and SubA gives "Entity!Group!SubA".
     */
    private static DynamicObject member(String dim, String number, String parentNumber) {
        DynamicObject parent = parentNumber == null ? null : member(dim, parentNumber);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
        DynamicObject m = row(entity, "model", modelId, "number", number, "name", number, "isleaf", parent != null,
                "parent", parent == null ? 0L : parent.getLong("id"),
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        // When the enum maps the dimension to the user-defined entity, several dimensions share
        // that entity, so the row also records its dimension number and is saved again.
        if (DimEntityNumEnum.USERDEFINED.getEntityNum().equals(entity)) {
            m.set("dimension", dim);
            save(m);
        }
        // A parent that is still a leaf, such as Group when SubA is added, is switched to non-leaf
        // and saved again. Later children skip this step.
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            save(parent);
        }
        // The member is indexed only after saving, so later entries can find it as their parent.
        MEMBERS.put(dim + "|" + number, m);
        return m;
    }

    private static void currency(String org, String currency) {
        // The entity row stores the Currency member row itself, not its id.
        member("Entity", org).set("currency", member("Currency", currency));
        save(member("Entity", org));
    }
}
