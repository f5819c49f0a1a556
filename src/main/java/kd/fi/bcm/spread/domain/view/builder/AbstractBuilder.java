/*
 * Base for builders that lay out one sheet. The constructor stores the sheet, the filter and the
 * row and column dimension domains in protected fields, and each subclass fills the sheet from
 * them in buildStruct.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 表页布局构造器
 */
public abstract class AbstractBuilder {

    protected Sheet _sheet;

    protected FilterView _filter;

    protected RowDimDomain _rowDimDomain;

    protected ColumnDimDomain _colDimDomain;

    protected AbstractBuilder(Sheet sheet, FilterView filter, RowDimDomain rowDimDomain, ColumnDimDomain colDimDomain) {
        this._sheet = sheet;
        this._filter = filter;
        this._rowDimDomain = rowDimDomain;
        this._colDimDomain = colDimDomain;
    }

    public abstract void buildStruct();
}
