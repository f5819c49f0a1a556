// Stand-in for the host platform: the member numbers that identify one cell.
package kd.bos.olap.common;

import java.util.Arrays;

/** An immutable tuple of members, one per dimension of its CellSet. */
public class MembersKey {

    private final String[] members;

    public MembersKey(String[] members) {
        this.members = members.clone();
    }

    public String get(int i) {
        return members[i];
    }

    public int size() {
        return members.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }
}
