/*
 * Adds nothing to Domain; FilterView searches it before the page domain.
 */
package kd.fi.bcm.spread.domain;

/**
 * 视角维域：报表视角上的固定成员
 */
public class ViewPointDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
