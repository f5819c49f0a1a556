/*
 * Immutable, serializable value holding the model, scenario, year and period ids that identify one
 * version. All four are set once in the constructor.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;

/**
 * 版本：模型、情景、年、期间的id
 */
public class VersionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;

    private final long scenarioId;

    private final long yearId;

    private final long periodId;

    public VersionParam(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }
}
