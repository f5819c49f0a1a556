/*
 * Checks a process number against a fixed set of eleven process codes.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 组织关系过程成员池：这些过程的数据按"上级_下级"关系成员存储
 */
public final class OrgRelaProcessMembPool {

    private static final Set<String> RELA_PROCESSES = new HashSet<>(Arrays.asList("CT", "CSTE", "SRPT", "ADJT", "SADJ",
            "SCADJ", "SCCADJ", "DADJ", "EJET", "SEJE", "DEJE"));

    private OrgRelaProcessMembPool() {
    }

    public static boolean isRelaProcess(String processNumber) {
        // The match is exact and case-sensitive, and a null number returns false, since HashSet
        // allows a null lookup.
        return RELA_PROCESSES.contains(processNumber);
    }
}
