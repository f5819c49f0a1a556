/*
 * Resolves the report special variables CurrentYear, LastYear, CurrentPeriod and LastPeriod into
 * concrete year and period member numbers, taken from an IRelaMembSupplier that holds the current
 * model, year, period and scenario. cachePeriodSupplier stores that supplier serialized on sheet 0
 * of the SpreadManager's book, and getPeriodSupplierFromSm reads it back, with ThreadCache entries
 * marking that storing or deserializing has already happened. The resolved numbers are applied to
 * query filters, cell member lists, row and column domains, dynamic base points and plain
 * dimension/member pairs. A dimension that sits on the page or view point domain
 * (isPageAndViewFilterForFp) is left alone. Replaced members keep the variable name through
 * setOriNumber, which hasLastSpecialVar later reads.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * 报表特殊变量处理工具类
 */
public class ReportSpecialVariableUtil {

    // 在本次请求中如果查询后的值不为空，则不需要再查一次
    public static final String ALREADYCACHEPERIODSUPPLIER = "alreadycacheperiodsupplier";
    /**
     * ThreadCache key for the supplier deserialized by getPeriodSupplierFromSm, separate from the
     * marker that cachePeriodSupplier sets.
     */
    public static final String ALREADYDESERPERIODSUPPLIER = "alreadydeserperiodsupplier";

    /**
     * Appends each special value to every query filter whose name equals dimNum and skips values
     * it already holds. An empty set leaves the query unchanged, and filters for other dimensions
     * are never touched.
     */
    private static void addSingleDimSpecialQueryFilter(Set<String> specialMembers, SelectCommandInfo queryInfo, String dimNum) {
        if (!specialMembers.isEmpty()) {
            queryInfo.getFilter().stream()
                    .forEach(f -> {
                        if (dimNum.equals(f.getName())) {
                            for (String fy : specialMembers) {
                                if (!f.getValues().contains(fy)) {
                                    // Values are added beside the existing ones, so a variable
                                    // name such as CurrentYear stays in the filter next to its
                                    // concrete year.
                                    f.getValues().add(fy);
                                }
                            }
                            // This return only ends the lambda for this filter; forEach goes on,
                            // so a later filter with the same name is extended too.
                            return;
                        }
                    });
        }
    }

    /**
     * 往查询语句里增加查询当前期间的年和期间
     *
     * @param sm             sm
     * @param queryInfo      queryInfo
     * @param modelNumber    modelNumber
     * @param periodSupplier periodSupplier
     */
    public static void addSpecialQueryFilter(SpreadManager sm, SelectCommandInfo queryInfo, String modelNumber, IRelaMembSupplier<String, String> periodSupplier) {
        // With a null periodSupplier both stay empty and the query is not changed at all.
        String currentYear = "";
        String currentPeriod = "";
        if (periodSupplier != null) {
            currentYear = periodSupplier.getCurrentYear();
            currentPeriod = periodSupplier.getCurrentPeriod();

            boolean hasFy = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
            boolean hasPeriod = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);

            // If both year and period are on the page or view point, neither is translated, so the
            // query is returned untouched.
            if (hasFy && hasPeriod) {
                return;
            }

            Set<String> yearSet = new HashSet<>(16);
            Set<String> periodSet = new HashSet<>(16);
            // Fills the sets only for dimensions not on the page or view. LastPeriod is not
            // resolved here, so a LastPeriod filter gets no extra value.
            tranSimpleSpecialVar(yearSet, periodSet, currentYear, currentPeriod, hasFy, hasPeriod, modelNumber, queryInfo);

            addSingleDimSpecialQueryFilter(yearSet, queryInfo, PresetConstant.FY_DIM);
            addSingleDimSpecialQueryFilter(periodSet, queryInfo, PresetConstant.PERIOD_DIM);
        }
    }

    /**
     * Stores the supplier once per thread cache: the marker is set only after a non-null supplier
     * is written to the sheet user object "periodSupplier".
     */
    public static void cachePeriodSupplier(SpreadManager sm, IRelaMembSupplier<String, String> periodSupplier) {
        // Once the marker exists, later calls in the same thread return at once, even when they
        // pass a different supplier or null.
        if (ThreadCache.get(ALREADYCACHEPERIODSUPPLIER) != null) {
            return;
        }
        if (periodSupplier != null) {
            sm.getBook().getSheet(0).putUserObject("periodSupplier", ObjectSerialUtil.toByteSerialized(periodSupplier));
            ThreadCache.put(ALREADYCACHEPERIODSUPPLIER, ALREADYCACHEPERIODSUPPLIER);
        } else {
            // A null supplier clears the stored value without setting the marker, so a later call
            // can still store one.
            sm.getBook().getSheet(0).putUserObject("periodSupplier", null);
        }
    }

    public static IRelaMembSupplier<String, String> getPeriodSupplierFromSm(SpreadManager sm) {
        // The loader runs only through ThreadCache under ALREADYDESERPERIODSUPPLIER, and yields
        // null when sheet 0 holds no stored supplier.
        return (IRelaMembSupplier<String, String>) ThreadCache.get(ALREADYDESERPERIODSUPPLIER, () -> {
            if (sm.getBook().getSheet(0).getUserObject("periodSupplier") != null) {
                return (IRelaMembSupplier<String, String>) ObjectSerialUtil.deSerializedBytes((String) sm.getBook().getSheet(0).getUserObject("periodSupplier"));
            }
            return null;
        });
    }

    /**
     * Collects concrete values for the special year and period names found in the query filters,
     * skipping any dimension flagged as being on the page or view.
     */
    private static void tranSimpleSpecialVar(Set<String> yearSet, Set<String> periodSet, String currentYear, String currentPeriod,
                                             boolean hasFy, boolean hasPeriod, String modelNumber, SelectCommandInfo queryInfo) {
        queryInfo.getFilter().forEach(e -> {
            if (!hasFy && PresetConstant.FY_DIM.equals(e.getName())) {
                if (e.getValues().contains("CurrentYear")) {
                    // 查询数据库时实际查当前年
                    yearSet.add(currentYear);
                }
                if (e.getValues().contains("LastYear")) {
                    // LastYear comes from PeriodUtils.getLastYear for the model and the current
                    // year; when it finds none, nothing is added.
                    Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, currentYear);
                    if (lastYear.isPresent()) {
                        yearSet.add(lastYear.get());
                    }
                }
            } else if (!hasPeriod && PresetConstant.PERIOD_DIM.equals(e.getName())) {
                if (e.getValues().contains("CurrentPeriod")) {
                    // LastPeriod较为负载需要另开方法实现
                    periodSet.add(currentPeriod);
                }
            }
        });
    }

    /**
     * Maps one member number to its concrete number, returning memNum unchanged when there is no
     * supplier, the dimension is neither FY nor Period, or the variable cannot be resolved.
     */
    public static String getRealMemNumber(String dimNum, String memNum, boolean fyIsPv, IRelaMembSupplier<String, String> periodSupplier) {
        if (periodSupplier != null) {
            if (PresetConstant.FY_DIM.equals(dimNum)) {
                if ("CurrentYear".equals(memNum) || "LastYear".equals(memNum)) {
                    Optional<String> specificFy = PeriodUtils.trans2SpecificFy(periodSupplier.getModelNumber(), periodSupplier.getCurrentYear(), memNum);
                    // An empty Optional from trans2SpecificFy falls back to the variable name
                    // itself.
                    return specificFy.isPresent() ? specificFy.get() : memNum;
                }
            } else if (PresetConstant.PERIOD_DIM.equals(dimNum)) {
                if ("CurrentPeriod".equals(memNum)) {
                    return periodSupplier.getCurrentPeriod();
                } else if ("LastPeriod".equals(memNum)) {
                    // LastPeriod is only resolved when the year is on the page or view (fyIsPv);
                    // otherwise it is returned as LastPeriod.
                    if (fyIsPv) {
                        // 选择当前时，报表此时只能根据当前年的最小期间往前推
                        Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(), periodSupplier.getCurrentScenario(),
                                periodSupplier.getCurrentPeriod(), periodSupplier.getCurrentYear(), "LastPeriod");
                        // Only a result that stays in the current year is used. For example, a
                        // returned pair of (current year, X) gives X, while a pair with another
                        // year, or with a null period, keeps LastPeriod.
                        if (periodSupplier.getCurrentYear().equals(yearAndPeriod.p1)) {
                            return Objects.isNull(yearAndPeriod.p2) ? memNum : yearAndPeriod.p2;
                        }
                    }
                }
            }
        }
        return memNum;
    }

    /**
     * 判断年和期间是否在页面或者查看视角下
     *
     * @param sm     sm
     * @param dimNum PresetConstant.FY_DIM
     * @return boolean
     */
    public static boolean isPageAndViewFilterForFp(SpreadManager sm, String dimNum) {
        // The answer is cached per thread under sm.hashCode() plus dimNum, and is true if any
        // member of the page domain or of the view point domain belongs to dimNum.
        return (Boolean) ThreadCache.get(sm.hashCode() + dimNum, () -> sm.getFilter().getPageDomain().getAllMembers().stream()
                .anyMatch(e -> dimNum.equals(e.getDimension().getNumber())) ||
                sm.getFilter().getViewPointDomain().getAllMembers().stream()
                        .anyMatch(e -> dimNum.equals(e.getDimension().getNumber())));
    }

    /**
     * 处理 特殊变量当前特殊期间及当前特殊期间
     *
     * @param sm             sm
     * @param periodSupplier periodSupplier
     * @param param          param
     */
    public static void dealSpecialPeriodOrFyForSm(SpreadManager sm, IRelaMembSupplier<String, String> periodSupplier, Object param) {
        // Both flags are read first, because dimensions on the page or view are filled from the
        // page, not from cell members.
        boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);

        if (periodSupplier == null) {
            // With no supplier passed in, the one stored on sheet 0 is used. Without either, or
            // with both dimensions on page or view, nothing changes.
            periodSupplier = getPeriodSupplierFromSm(sm);
        }

        if (periodSupplier == null || (fyIsPv && periodIsPV)) {
            return;
        }

        String pageFYNum = periodSupplier.getCurrentYear();
        String pagePNum = periodSupplier.getCurrentPeriod();
        String pageSNum = periodSupplier.getCurrentScenario();
        String modelNumber = periodSupplier.getModelNumber();

        RangeModel rangeModel = null;
        // With a RangeModel only the cells of that range are rewritten; fix members and domains
        // are not translated.
        if (param instanceof RangeModel) {
            rangeModel = (RangeModel) param;
        } else {
            PositionInfo ps = null;
            // A PositionInfo limits both the cell range and the domain work to that area. Any
            // other param leaves ps null, so fix members and domains of every area are translated.
            if (param instanceof PositionInfo) {
                ps = (PositionInfo) param;
                rangeModel = new RangeModel(ps.getAreaRange());
            }
            tranSpecialVarForFixMembers(sm, ps);
            tranSpecialVarForDomain(sm, ps);
        }

        // Effectively final copies so the cell lambda below can capture them.
        RangeModel finalRangeModel = rangeModel;
        boolean finalFyIsPv = fyIsPv;
        boolean finalPeriodIsPV = periodIsPV;
        sm.getBook().getSheet(0).iteratorRangeCells(finalRangeModel, false, cell -> {
            // Cells with no member list are skipped.
            if (Objects.nonNull(cell.getMemberFromUserObject())) {
                AtomicBoolean flag = new AtomicBoolean(false);
                IDimMember fyDMember = null;
                IDimMember lastPeriodDMember = null;
                // LastPeriod没有年所以需要结合fy动态变化
                String currentYear = finalFyIsPv ? pageFYNum : "";
                String currentScenario = pageSNum;
                List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                Iterator<IDimMember> iterator = memberFromUserObject.iterator();
                while (iterator.hasNext()) {
                    String dimNum = iterator.next().getDimension().getNumber();
                    // Matches the literal dimension numbers "Year" and "Period", and drops them
                    // only when that dimension is on the page or view, so the page values apply
                    // instead.
                    if (("Year".equals(dimNum) && finalFyIsPv)
                            || ("Period".equals(dimNum) && finalPeriodIsPV)) {
                        // 将页面或者科目/科目属性视角上的期间年 先移除， 表内再重新填充
                        iterator.remove();
                    }
                }
                // First pass: replaces CurrentYear, LastYear and CurrentPeriod in place, and
                // records the FY member and any LastPeriod member for the second step.
                for (IDimMember e : memberFromUserObject) {
                    String memNum = e.getNumber();
                    if (PresetConstant.FY_DIM.equals(e.getDimension().getNumber())) {
                        if ("CurrentYear".equals(memNum)) {
                            flag.set(true);
                            e.setNumber(pageFYNum);
                        } else if ("LastYear".equals(memNum)) {
                            Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, pageFYNum);
                            if (lastYear.isPresent()) {
                                flag.set(true);
                                e.setNumber(lastYear.get());
                            }
                        } else if (!Arrays.asList("AllYear", "Year").contains(memNum)) {
                            currentYear = memNum;
                        }
                        // flag is set only when a year variable was replaced; the variable name is
                        // then kept as the original number and the new year becomes the base year.
                        if (flag.get()) {
                            // 记录原始的特殊变量编码
                            ((DimMember) e).setOriNumber(memNum);
                            currentYear = e.getNumber();
                        }
                        fyDMember = e;
                    } else if (PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber())) {
                        // CurrentPeriod is replaced at once, while LastPeriod waits until the loop
                        // has found the year it depends on.
                        if ("CurrentPeriod".equals(memNum)) {
                            ((DimMember) e).setOriNumber(memNum);
                            e.setNumber(pagePNum);
                        } else if ("LastPeriod".equals(memNum)) {
                            lastPeriodDMember = e;
                        }
                    }
                }
                if (lastPeriodDMember != null) {
                    // With no base year, this return ends only this cell's callback, and
                    // LastPeriod stays in the cell.
                    if (StringUtils.isEmpty(currentYear)) {
                        return;
                    }
                    String memNum = lastPeriodDMember.getNumber();
                    Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber, currentScenario, pagePNum, currentYear, memNum);
                    // The LastPeriod result is applied only when the cell has an FY member or the
                    // year is on the page or view.
                    if (fyDMember != null || finalFyIsPv) {
                        // 如果存在年并且支持年动态变化的话才替换
                        if (!currentYear.equals(yearAndPeriod.p1) &&
                                StringUtils.isNotEmpty(yearAndPeriod.p1)) {
                            // A result in another year cannot be applied when the year comes from
                            // the page, so this cell is left with LastPeriod.
                            if (fyDMember == null) {
                                return;
                            }
                            IDimension fyDimension = new Dimension(TemplateUtil.getDimName(MemberReader.findModelIdByNum(modelNumber), PresetConstant.FY_DIM), PresetConstant.FY_DIM, DimEntityNumEnum.YEAR.getEntityNum());
                            IDimMember newFyMember = new DimMember(null, yearAndPeriod.p1, null, fyDimension);
                            // The new year member goes back at the same index, so member order in
                            // the list is kept.
                            int yearIndex = memberFromUserObject.indexOf(fyDMember);
                            // 原先的特殊变量移除并重新填充
                            memberFromUserObject.remove(yearIndex);
                            newFyMember.setNumber(yearAndPeriod.p1);
                            // Worked case: the cell holds concrete year Y1 and LastPeriod, and the
                            // call returns (Y0, X). The FY member becomes Y0 with original Y1, and
                            // the period member becomes X with original LastPeriod.
                            if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod").contains(((DimMember) fyDMember).getOriNumber())) {
                                // 原年不是特殊变量时，以原年编码作为原始编码
                                ((DimMember) newFyMember).setOriNumber(fyDMember.getNumber());
                            } else {
                                // 原先为某个特殊期间的年
                                ((DimMember) newFyMember).setOriNumber(((DimMember) fyDMember).getOriNumber());
                            }
                            memberFromUserObject.add(yearIndex, newFyMember);
                        }
                        // An empty period in the result leaves the LastPeriod member as it is.
                        if (StringUtils.isNotEmpty(yearAndPeriod.p2)) {
                            // 将LastPeriod替换为具体期间
                            IDimension periodDimension = new Dimension(TemplateUtil.getDimName(MemberReader.findModelIdByNum(modelNumber), PresetConstant.PERIOD_DIM), PresetConstant.PERIOD_DIM, DimEntityNumEnum.PERIOD.getEntityNum());
                            IDimMember newLastPMember = new DimMember(null, yearAndPeriod.p2, null, periodDimension);
                            int periodIndex = memberFromUserObject.indexOf(lastPeriodDMember);
                            memberFromUserObject.remove(periodIndex);
                            newLastPMember.setNumber(yearAndPeriod.p2);
                            ((DimMember) newLastPMember).setOriNumber(memNum);
                            memberFromUserObject.add(periodIndex, newLastPMember);
                        }
                    }
                }
            }
        });
    }

    /**
     * 处理 特殊变量当前特殊期间及当前特殊期间 因为动态显示成员点原因变更
     *
     * @param sm sm
     * @param ps 如果ps为null则循环所有的域
     */
    private static void tranSpecialVarForDomain(SpreadManager sm, PositionInfo ps) {
        // Rewrites the members of the row and column domains in place through dealSingleDomain. It
        // returns early if both dimensions are on page or view, or if no supplier is stored.
        boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
        if (fyIsPv && periodIsPV) {
            return;
        }
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier == null) {
            return;
        }
        if (ps != null) {
            // A position with no matching domain pair changes nothing.
            Tuple<RowDimDomain, ColumnDimDomain> tuple = sm.getAreaManager().getRowAndColDomainByPosition(ps);
            if (tuple != null) {
                dealSingleDomain(tuple.k, periodSupplier, fyIsPv);
                dealSingleDomain(tuple.v, periodSupplier, fyIsPv);
            }
        } else {
            // With no position, every area's row and column domains are processed.
            sm.getAreaManager().iterator().forEachRemaining(e -> {
                dealSingleDomain(e.getValue().k, periodSupplier, fyIsPv);
                dealSingleDomain(e.getValue().v, periodSupplier, fyIsPv);
            });
        }
    }

    /**
     * True when any row or column domain of any area still has a Period member numbered
     * LastPeriod. It is always false when the period is on the page or view.
     */
    public static boolean hasLastPeriodVar(SpreadManager sm) {
        boolean flag = false;
        if (isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM)) {
            return flag;
        }
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator = sm.getAreaManager().iterator();
        while (iterator.hasNext()) {
            Tuple<RowDimDomain, ColumnDimDomain> tuple = iterator.next().getValue();
            Predicate predicate = new Predicate<IDimMember>() {
                @Override
                public boolean test(IDimMember e) {
                    // Only the current number is checked, so a LastPeriod already replaced by a
                    // concrete period no longer counts here.
                    return PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()) && "LastPeriod".equals(e.getNumber());
                }
            };
            if (tuple.k.getAllMembers().stream().anyMatch(predicate) ||
                    tuple.v.getAllMembers().stream().anyMatch(predicate)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Each FY or Period member gets the number from getRealMemNumber. It changes only when that
     * number differs and is not empty.
     */
    private static void dealSingleDomain(Domain domain, IRelaMembSupplier<String, String> periodSupplier, boolean fyIsPv) {
        domain.getAllMembers().forEach((e) -> {
            if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(e.getDimension().getNumber())) {
                String memNum = e.getNumber();
                String realMemNumber = getRealMemNumber(e.getDimension().getNumber(), memNum, fyIsPv, periodSupplier);
                if (!memNum.equals(realMemNumber) && StringUtils.isNotEmpty(realMemNumber)) {
                    e.setNumber(realMemNumber);
                    // The original number is set only if it is not already a special variable, so
                    // a repeated run does not overwrite the variable name with a concrete one.
                    if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod")
                            .contains(((DimMember) e).getOriNumber())) {
                        // 原始编码尚未记录特殊变量时才记录
                        ((DimMember) e).setOriNumber(memNum);
                    }
                }
            }
        });
    }

    /**
     * Translates the fix members of base points, and only for dynamic reports; non-dynamic reports
     * are left unchanged.
     */
    private static void tranSpecialVarForFixMembers(SpreadManager sm, PositionInfo ps) {
        boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
        if (fyIsPv && periodIsPV) {
            return;
        }
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier == null) {
            return;
        }
        // ps limits the work to one position; otherwise every position in the area manager is
        // handled.
        if (DynamicUtils.isDynamicReport(sm)) {
            if (ps != null) {
                tranSpecialVarForBasePoints(periodSupplier, ps.getBasePoints(), fyIsPv);
            } else {
                sm.getAreaManager().getPostionInfoSet().forEach((
                        e -> tranSpecialVarForBasePoints(periodSupplier, e.getBasePoints(), fyIsPv)
                ));
            }
        }
    }

    /**
     * Applies the same per-member translation as dealSingleDomain to each member list in each base
     * point's fix member positions; empty lists or maps are skipped.
     */
    private static void tranSpecialVarForBasePoints(IRelaMembSupplier<String, String> periodSupplier, List<BasePointInfo> basePoints, boolean fyIsPv) {
        if (!basePoints.isEmpty()) {
                basePoints.forEach(b -> {
                    Map<Integer, List<IDimMember>> fixMemberPosition = b.getFixMemberPosition();
                    if (!fixMemberPosition.isEmpty()) {
                        fixMemberPosition.forEach((k, v) -> v.forEach(iDimMember -> {
                            String dimNum = iDimMember.getDimension().getNumber();
                            String memNum = iDimMember.getNumber();
                            if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(dimNum)) {
                                String realMemNumber = getRealMemNumber(dimNum, memNum, fyIsPv, periodSupplier);
                                if (!memNum.equals(realMemNumber) && StringUtils.isNotEmpty(realMemNumber)) {
                                    iDimMember.setNumber(realMemNumber);
                                    if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod")
                                            .contains(((DimMember) iDimMember).getOriNumber())) {
                                        // 原始编码尚未记录特殊变量时才记录
                                        ((DimMember) iDimMember).setOriNumber(memNum);
                                    }
                                }
                            }
                    }));
                }
            });
        }
    }

    /**
     * Rewrites a list of (dimension number, member number) pairs in place, resolving year and
     * period variables the same way as the cell logic.
     */
    public static void tranSpecialVar(List<Pair<String, String>> pairs, SpreadManager sm) {
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier != null) {
            boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
            Pair<String, String> yearPair = null;
            Pair<String, String> periodPair = null;
            boolean hasLastPeriod = false;
            Pair<String, String> orignYearPair = null;
            Pair<String, String> orignPeriodPair = null;
            // Base year for LastPeriod. Example: the pairs (FY, LastYear) and (Period, LastPeriod)
            // make the base year the resolved last year, and LastPeriod is then computed from it.
            String currentYear = fyIsPv ? periodSupplier.getCurrentYear() : "";
            for (Pair<String, String> pair : pairs) {
                if (PresetConstant.PERIOD_DIM.equals(pair.p1)) {
                    orignPeriodPair = pair;
                    if ("CurrentPeriod".equals(pair.p2)) {
                        // CurrentPeriod is only noted here and swapped in later through
                        // adjustPair.
                        periodPair = Pair.onePair(PresetConstant.PERIOD_DIM, periodSupplier.getCurrentPeriod());
                    } else if ("LastPeriod".equals(pair.p2)) {
                        // LastPeriod needs the base year, so it is resolved after the loop.
                        hasLastPeriod = true;
                    }
                } else if (PresetConstant.FY_DIM.equals(pair.p1)) {
                    orignYearPair = pair;
                    if ("CurrentYear".equals(pair.p2) || "LastYear".equals(pair.p2)) {
                        // An empty Optional leaves both the base year and yearPair unchanged, so
                        // the variable pair stays.
                        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(periodSupplier.getModelNumber(), periodSupplier.getCurrentYear(), pair.p2);
                        if (specificFy.isPresent()) {
                            currentYear = specificFy.get();
                            yearPair = Pair.onePair(PresetConstant.FY_DIM, specificFy.get());
                        }
                    } else if (!Arrays.asList("AllYear", "Year").contains(pair.p2)) {
                        currentYear = pair.p2;
                    }
                }
            }
            // Without LastPeriod, or without any base year, only the CurrentYear/LastYear and
            // CurrentPeriod replacements are applied.
            if (hasLastPeriod && StringUtils.isNotEmpty(currentYear)) {
                Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(), periodSupplier.getCurrentScenario(),
                        periodSupplier.getCurrentPeriod(), currentYear, "LastPeriod");
                // When LastPeriod falls into a different year, the year pair takes that year; with
                // no year pair (the year is on the page or view) LastPeriod is kept, as
                // getRealMemNumber keeps it. Otherwise a CurrentYear or LastYear pair takes its
                // concrete year.
                if (yearAndPeriod.p1 != null && !currentYear.equals(yearAndPeriod.p1)) {
                    if (orignYearPair == null) {
                        return;
                    }
                    adjustPair(orignYearPair, Pair.onePair(PresetConstant.FY_DIM, yearAndPeriod.p1), pairs);
                } else {
                    adjustPair(orignYearPair, yearPair, pairs);
                }
                if (yearAndPeriod.p2 != null) {
                    // A null period in the result leaves the LastPeriod pair unchanged.
                    adjustPair(orignPeriodPair, Pair.onePair(PresetConstant.PERIOD_DIM, yearAndPeriod.p2), pairs);
                }
            } else {
                adjustPair(orignYearPair, yearPair, pairs);
                adjustPair(orignPeriodPair, periodPair, pairs);
            }
        }
    }

    /**
     * Replaces orignPair with newPair at the same index, found by equals; if either is null the
     * list is left as is.
     */
    private static void adjustPair(Pair<String, String> orignPair, Pair<String, String> newPair, List<Pair<String, String>> pairs) {
        if (orignPair != null && newPair != null) {
            int index = pairs.indexOf(orignPair);
            pairs.remove(index);
            pairs.add(index, newPair);
        }
    }

    /**
     * True when a cell member is an FY member whose number or original number is LastYear, or a
     * Period member with LastPeriod, so replaced variables still count.
     */
    public static boolean hasLastSpecialVar(Cell cell) {
        Predicate predicate = new Predicate<IDimMember>() {
            @Override
            public boolean test(IDimMember e) {
                // The cast assumes each cell member is a DimMember, since the original number is
                // read from it.
                List<String> numbers = Arrays.asList(e.getNumber(), ((DimMember) e).getOriNumber());
                return (PresetConstant.FY_DIM.equals(e.getDimension().getNumber()) && numbers.contains("LastYear"))
                        || (PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()) && numbers.contains("LastPeriod"));
            }
        };
        return cell.getMemberFromUserObject().stream().anyMatch(predicate);
    }

    /**
     * A cell may be cleared only if it is in the MD data domain, has no "p" or "r" user object,
     * and holds no LastYear or LastPeriod variable.
     */
    public static boolean isAllowClearCellVaue(Cell cell) {
        return cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null && !hasLastSpecialVar(cell);
    }
}
