/*
 * Derives neighbouring fiscal years and periods from the order of the leaf members that
 * MemberReader returns for a model's year and period dimensions. Each public method reloads the
 * leaf list through getLeafNumbers, finds the given number by position and steps forward or back.
 * Names that are not found yield empty results rather than errors. The report-period translation
 * uses getLastYear to cross a year boundary.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.PresetConstant;

/**
 * 财年与期间的推算，按模型中财年、期间明细成员的顺序
 */
public final class PeriodUtils {

    private PeriodUtils() {
    }

    /**
     * 当前期间之后的期间
     */
    public static Collection<String> getAfterPeriod(String cubeNumber, String currentPeriod) {
        List<String> periods = getLeafNumbers(cubeNumber, PresetConstant.PERIOD_DIM);
        // indexOf gives -1 for an unknown period, which yields an empty list; with periods P1..P12
        // and P3, subList(3, 12) copies P4..P12, and the last period yields an empty list.
        int index = periods.indexOf(currentPeriod);
        return index < 0 ? new ArrayList<>(0) : new ArrayList<>(periods.subList(index + 1, periods.size()));
    }

    /**
     * 上一财年，已是第一个财年时为空
     */
    public static Optional<String> getLastYear(String modelNumber, String year) {
        List<String> years = getLeafNumbers(modelNumber, PresetConstant.FY_DIM);
        int index = years.indexOf(year);
        // Index 0, the first year, and -1, an unknown year, both give empty.
        return index > 0 ? Optional.of(years.get(index - 1)) : Optional.empty();
    }

    /**
     * CurrentYear、LastYear转为具体财年
     */
    public static Optional<String> trans2SpecificFy(String modelNumber, String currentYear, String specialVar) {
        if ("LastYear".equals(specialVar)) {
            return getLastYear(modelNumber, currentYear);
        }
        // Any other token, including null, gives empty, and CurrentYear with a null year also
        // gives empty through ofNullable.
        return "CurrentYear".equals(specialVar) ? Optional.ofNullable(currentYear) : Optional.empty();
    }

    /**
     * LastPeriod按年和当前期间转为具体的(年, 期间)；第一个期间的上期落在上一财年，没有上一财年时两者均为null
     */
    public static Pair<String, String> trans2SpecificPeriodForReport(String modelNumber, String scenario, String currentPeriod,
            String year, String specialVar) {
        List<String> periods = getLeafNumbers(modelNumber, PresetConstant.PERIOD_DIM);
        int index = periods.indexOf(currentPeriod);
        // A token other than LastPeriod, or a period not among the leaves, keeps the year and
        // returns a null period.
        if (!"LastPeriod".equals(specialVar) || index < 0) {
            return Pair.onePair(year, null);
        }
        if (index > 0) {
            return Pair.onePair(year, periods.get(index - 1));
        }
        // Reached only for the first period: with years FY1, FY2 and year FY2, P1 maps to FY1 and
        // the last leaf period, e.g. P12.
        Optional<String> lastYear = getLastYear(modelNumber, year);
        return lastYear.isPresent() ? Pair.onePair(lastYear.get(), periods.get(periods.size() - 1)) : Pair.onePair(null, null);
    }

    /**
     * Keeps only leaf members, in the order MemberReader yields them, and resolves the model
     * number to its id on every call; getAfterPeriod passes its cube number as the model number.
     */
    private static List<String> getLeafNumbers(String modelNumber, String dimNumber) {
        List<String> numbers = new ArrayList<>(16);
        for (IDNumberTreeNode node : MemberReader.getMembers(MemberReader.findModelIdByNum(modelNumber), dimNumber)) {
            if (node.isLeaf()) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }
}
