/*
 * Holds the fixed numbers of the scenario, year and period dimensions as string constants.
 */
package kd.fi.bcm.common;

/**
 * 预置维度编码
 */
public final class PresetConstant {

    public static final String SCENE_DIM = "Scenario";

    public static final String FY_DIM = "Year";

    public static final String PERIOD_DIM = "Period";

    private PresetConstant() {
    }
}
