/*
 * Bundles the page and viewpoint domains, created empty with the view, and an optional filter
 * domain. Member lookups scan the viewpoint domain and then the page domain and return the first
 * member whose dimension number matches. A dimension present in both therefore resolves to the
 * viewpoint member.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 报表过滤区：页面维域、视角维域及可选的过滤维域（替换"$Cur"成员）
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PageDimDomain pageDomain = new PageDimDomain();

    private final ViewPointDimDomain viewPointDomain = new ViewPointDimDomain();

    /**
     * Unlike the two fixed domains, it is not created with the view, so it starts as null.
     */
    private Domain filterDomain;

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public Domain getFilterDomain() {
        return filterDomain;
    }

    /**
     * 视角或页面上有我方组织成员时，保存前需按关联成员重定向
     */
    public boolean isHasReactFixMember() {
        // Looks for a member whose dimension number is "MyCompany".
        return isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
    }

    /**
     * 视角或页面上该维度的成员编码，视角优先；没有时为null
     */
    public String getDimMember(String dimNumber) {
        IDimMember member = findMember(dimNumber);
        return member == null ? null : member.getNumber();
    }

    public boolean isDimInCommonFilter(String dimNumber) {
        // True when either domain holds a member of that dimension.
        return findMember(dimNumber) != null;
    }

    private IDimMember findMember(String dimNumber) {
        for (Domain domain : new Domain[] { viewPointDomain, pageDomain }) {
            for (IDimMember m : domain.getAllMembers()) {
                // equals is called on the argument, so a null dimNumber throws
                // NullPointerException as soon as any member is checked.
                if (dimNumber.equals(m.getDimension().getNumber())) {
                    return m;
                }
            }
        }
        return null;
    }
}
