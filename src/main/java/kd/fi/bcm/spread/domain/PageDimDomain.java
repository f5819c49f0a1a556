/*
 * Adds no behaviour to Domain; only its type sets page members apart.
 */
package kd.fi.bcm.spread.domain;

/**
 * 页面维域：报表页面上选定的固定成员
 */
public class PageDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
