/*
 * Maps a process number to the process that stores its data, using a fixed two-entry lookup.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 过程工具：报表合计过程的数据存于其录入过程下
 */
public final class ProcessUtils {

    private static final Map<String, String> REAL_PROCESS = new HashMap<>(4);

    static {
        REAL_PROCESS.put("ERpt", "EIRpt");
        REAL_PROCESS.put("Rpt", "IRpt");
    }

    private ProcessUtils() {
    }

    public static String getRealProcess(String processNumber) {
        // Unmapped numbers, meaning anything other than ERpt and Rpt, come back unchanged.
        return REAL_PROCESS.getOrDefault(processNumber, processNumber);
    }
}
