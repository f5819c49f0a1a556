/*
 * Saves a CellSet to a cube and counts the cells written versus cleared. It also reports which
 * member numbers of a dimension are missing from a model.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.olap.OlapServer;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kotlin.Pair;

/**
 * 多维数据服务
 */
public final class OlapServiceHelper {

    private OlapServiceHelper() {
    }

    /**
     * 按固定维及CellSet保存到多维，值为null时清除该单元格；返回写入与清除的单元格数
     */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSet, String cubeNumber) {
        // Counting happens after the save and reads the same CellSet, walking every entry of every
        // measure.
        OlapServer.save(cubeNumber, info, cellSet);
        VerifyResult result = new VerifyResult();
        for (String measure : cellSet.getMeasures()) {
            Iterator<Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(measure);
            while (it.hasNext()) {
                // A null value counts as a clear and anything else as a save. For example, entries
                // 10, null and 0 give saved 2 and cleared 1.
                if (it.next().getSecond() == null) {
                    result.addCleared();
                } else {
                    result.addSaved();
                }
            }
        }
        return result;
    }

    /**
     * 模型中该维度不存在的成员编码；组织可为"上级_下级"关系成员
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimNumber, String[] memberNumbers, String cubeNumber) {
        // LinkedHashSet keeps the input order and drops repeated missing numbers.
        Set<String> unExist = new LinkedHashSet<>(8);
        for (String number : memberNumbers) {
            // Entity numbers go through findEntityMemberByNum, which also resolves relation
            // members. Other dimensions are looked up by dimension and number.
            boolean exist = DimTypesEnum.ENTITY.getNumber().equals(dimNumber)
                    ? MemberReader.findEntityMemberByNum(cubeNumber, number) != null
                    : MemberReader.findMemberByNumber(cubeNumber, dimNumber, number) != null;
            if (!exist) {
                unExist.add(number);
            }
        }
        return unExist;
    }
}
