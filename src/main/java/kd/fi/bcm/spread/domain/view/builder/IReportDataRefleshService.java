/*
 * Contract for refreshing a report's data against a cube catalog, using suppliers of related
 * organization and period members.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 报表数据刷新服务
 */
public interface IReportDataRefleshService {

    boolean reflesh(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier);
}
