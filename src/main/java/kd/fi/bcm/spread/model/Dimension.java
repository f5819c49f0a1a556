/*
 * Concrete dimension with a name, number and member-tree entity code fixed at construction. The
 * member list is created once and returned directly. Chosen members are added to it in place, and
 * every caller sees the same list.
 */
package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.List;

public class Dimension implements IDimension {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String number;

    private final String uqCode;

    private final List<IDimMember> members = new ArrayList<>(8);

    public Dimension(String name, String number, String uqCode) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }
}
