/*
 * Reads, saves and clears extended-model data for every mapped extended area of a spreadsheet
 * report. On the read path, queryExtDataByDataSet walks the sheet's area manager and builds an
 * EdQueryComInfo for each area from the page and viewpoint filters and from floating-dimension
 * member ranges. It then calls queryData, which caches a DataSet and fills an EDResultSet either
 * with every row or with one page; the paging cache ids, cursors and selected area are shared
 * through ThreadCache keys. On the save path, saveExtData calls buildSaveInfo per area to turn
 * changed sheet rows into inserts, updates and deletes, validates them through
 * checkExtDataByExtModel, runs the delete and insert in a new transaction, and writes the returned
 * row ids back into cells. Uniqueness keys gathered in dataModel2OriPosUniques carry over between
 * areas of one saveExtData call, and lockAreas and oriPos2DelRows must be filled before saving.
 */
package kd.fi.bcm.spread.model.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 处理拓展模型的相关数据
 */
public class ExtDataHandleService {

    /**
     * 拓展模型被禁用而未保存的区域 -> 拓展模型编码
     */
    private Map<String, String> message = new HashMap<>(16);

    private List<String> mergeMessage = new ArrayList<>(16);

    /**
     * 原始区域 -> 需要额外删除的拓展数据行id
     */
    private Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);

    /**
     * 日志记录
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtDataHandleService.class);

    /**
     * 锁定的拓展区域
     */
    private Set<String> lockAreas = new HashSet<>(16);

    /**
     * 数据模型 -> 原始区域范围 -> 唯一性字段拼接的key -> 行号
     */
    private Table<String, String, Map<String, Integer>> dataModel2OriPosUniques = HashBasedTable.create();

    /**
     * 原始区域 -> 数据集缓存id
     */
    public static final String DATAMODEL2DATASETCACHEID = "datamodel2datasetcacheid";
    /**
     * 原始区域 -> 分页读取位置
     */
    public static final String ORIGINRANGE2CURSORS = "originRange2Cursors";
    /**
     * 当前选中的拓展区域
     */
    public static final String SELECTORIGINRANGE = "selectoriginRange";
    /**
     * 首次打开标记
     */
    public static final String FIRSTOPEN = "firstopen";
    /**
     * 未选中拓展区域
     */
    public static final String NONESELPOS = "noneselpos";
    /**
     * 默认分页大小
     */
    public static final int pageSize = 1000;

    /**
     * 分页数参数值 config_num
     */
    private static final String CONFIG_NUM = "config_num";

    public static final String ONCEUSE = "onceuse";
    
    /**
     * 查询sheet下拓展模型的数据
     * 
     * @param sm
     * @param cube
     * @param orgSupplier
     */
    public static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm, String cube,
        IRelaMembSupplier<String, String> orgSupplier) {
        // Because isSplitPage is false, each area is read completely and the page-size argument
        // does not limit the rows returned; the supplier must actually be an OrgRelaMembSupplier
        // or the cast fails.
        List<DataModelDataSetInfo> dataSetInfos = queryExtDataByDataSet(false, sm, cube,
                (OrgRelaMembSupplier) orgSupplier, false, getPageSizeSetting(MemberReader.findModelIdByNum(cube)));
        // Results are keyed by PositionInfo, so an area whose key equals an earlier one replaces
        // that earlier result.
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
        }
        return pos2EDResult;
    }

    /**
     * Projects query results to a position-to-result map, the same mapping queryExtData builds
     * from its own query.
     */
    public static Map<PositionInfo, EDResultSet> transDataSetInfo2PResult(List<DataModelDataSetInfo> dataSetInfos) {
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
        }
        return pos2EDResult;
    }

    /**
     * Builds original area range to DataSet cache id, the same shape queryExtDataByDataSet reads
     * from ThreadCache under DATAMODEL2DATASETCACHEID to resume a paged read.
     */
    public static Map<String, String> transDataSetInfo2DataModelNumCacheId(List<DataModelDataSetInfo> dataSetInfos) {
        Map<String, String> originRange2CacheId = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            originRange2CacheId.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cacheId);
        }
        return originRange2CacheId;
    }

    /**
     * Builds original area range to cursor; a cursor is the index the next page starts from, or -1
     * for an unpaged read.
     */
    public static Map<String, Integer> transDataSetInfo2OriginRange2Cursors(List<DataModelDataSetInfo> dataSetInfos) {
        Map<String, Integer> originRange2Cursors = new HashMap<>(16);
        for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
            originRange2Cursors.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cursor);
        }
        return originRange2Cursors;
    }

    /**
     * Convenience overload for normal (not per-organisation) reads: extmerge is null and
     * floating-dimension range filtering is switched on.
     */
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube,
        OrgRelaMembSupplier orgSupplier, boolean isSplitPage, int bizPageSize) {
        return queryExtDataByDataSet(isOnlyRead, sm, cube, orgSupplier, isSplitPage, null, bizPageSize, true);
    }

    /**
     * Resolves the per-model page size once per thread: the JSON setting of CM047 is cached under
     * the CM047 number followed by the model id, so model 5 uses the CM047 number plus "5".
     */
    public static Integer getPageSizeSetting(long modelId) {
        Map<String, Object> jsonMap = (Map<String, Object>) ThreadCache.get(ConfigEnum.CM047.getNumber() + modelId,
                () -> {
                    // 获取json系统配置
                    Map<String, Object> map = ParamSettingServiceHelper.getJSON(modelId, ConfigEnum.CM047.getNumber());
                    // A model without the setting gets a map holding only the default, so it falls
                    // back to 1000 rows per page.
                    if (map == null) {
                        Map<String, Object> defalutmap = new HashMap<>();
                        defalutmap.put(CONFIG_NUM, pageSize);
                        return defalutmap;
                    }
                    return map;
                });

        // A stored setting that lacks config_num also falls back to the default of 1000.
        return (Integer) jsonMap.getOrDefault(CONFIG_NUM, pageSize);
    }

    /**
     * 查询sheet下所有已映射的区域的拓展模型的数据<br/>
     * 
     * @param
     *            <boolean> isOnlyRead - 是否需要计算合计值
     * @param
     *            <SpreadManager> sm - 报表spreadManager
     * @param
     *            <OrgRelaMembSupplier> orgSupplier - 模型、组织等信息
     * @param
     *            <boolean> isSplitPage - 是否分页读取，已有缓存时从缓存继续读取下一页
     * @param
     *            <ExtMergeEnum> extmerge - 控制读取拓展org字段
     * 
     * @return
     *         <DataModelDataSetInfo>
     */
    public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube,
        OrgRelaMembSupplier orgSupplier, boolean isSplitPage, ExtMergeEnum extmerge, int bizPageSize,
        boolean isNeedFilterRange) {
        // Any non-null extmerge switches on organisation-save mode: areas rejected by
        // checkMergeOrgSave are skipped and process and audit-trail filters are forced to fixed
        // members.
        boolean forOrgSave = extmerge != null;
        // 分页缓存信息
        Map<String, String> pos2EDResultCacheId = (Map<String, String>) ThreadCache.get(DATAMODEL2DATASETCACHEID,
                () -> new HashMap<>(16));
        Map<String, Integer> originRange2Cursors = (Map<String, Integer>) ThreadCache.get(ORIGINRANGE2CURSORS,
                () -> new HashMap<>(16));
        // The default NONESELPOS means no area is selected, so every extended area is queried.
        String sel_oriRange = (String) ThreadCache.get(SELECTORIGINRANGE, () -> NONESELPOS);

        List<DataModelDataSetInfo> dataSetInfos = new ArrayList<>(16);
        // 如果存在sum函数，则预读取所有指定列的合计
        Map<String, String> sumdata = null;
        Map<String, BigDecimal> sumvalues = new HashMap<>();// key: 合计列|区域 => sum value
        // checkSumFormula may attach the SUMDATA user object to the first sheet, which is why the
        // object is read only after this call.
        EDFormulaUtil.checkSumFormula(sm);
        if (sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA) != null) {
            sumdata = (Map<String, String>) sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA);
        }
        // Each mapped area is visited; areas without extend information are skipped below.
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            if (forOrgSave) {
                boolean canSave = checkMergeOrgSave(orgSupplier, posInfo);
                if (!canSave) {
                    continue;
                }
            }
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            /**
             * 有选中的拓展区域时只处理该区域，否则处理全部区域
             */
            if (extendInfo == null || (!NONESELPOS.equals(sel_oriRange) && !posInfo.getOriginalAreaRange().equals(sel_oriRange))) {
                // Areas skipped here produce no DataModelDataSetInfo entry and contribute no sum
                // values.
                continue;
            }

            // A fresh query description is built per area from the cube, the extended group and
            // the extended model number.
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(cube, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
            edQueryComInfo.setDataUseInQuery(sm.isSheetOnlyRead());
            edQueryComInfo.setUseForOrgSave(forOrgSave);

            // Page filters are applied before viewpoint filters, and only fixed dimensions are
            // pushed down (see buildQueryFilter).
            buildQueryFilter(sm.getFilter().getPageDomain(), edQueryComInfo);
            buildQueryFilter(sm.getFilter().getViewPointDomain(), edQueryComInfo);
            // The original process and currency numbers are captured before the currency filter is
            // overwritten further down; only the first value of each filter is used.
            String oriBpNum = "";
            String oriCurNum = "";
            for (Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
                if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                    oriBpNum = dimFilter.getValue()[0];
                } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    oriCurNum = dimFilter.getValue()[0];
                }
            }
            // Floating dimensions are narrowed either to their fixed member or to the numbers
            // their dynamic scopes expand to; this expects the page and viewpoint filters to hold
            // scenario, year and period.
            if (isNeedFilterRange) {
                for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
                    List<String> numbers = new ArrayList<>();
                    if (floatdim.isFixMember() && floatdim.getMember() != null) {
                        edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(), new String[] { floatdim.getMember().getNumber() });
                    } else if (!floatdim.getDynaMembScopes().isEmpty()) {
                        String sceneNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0];
                        String yearNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0];
                        String periodNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0];
                        long sceneId = MemberReader.findScenaMemberByNum(edQueryComInfo.getModelNum(), sceneNum).getId();
                        long yearId = MemberReader.findFyMemberByNum(edQueryComInfo.getModelNum(), yearNum).getId();
                        long periodId = MemberReader.findPeriodMemberByNum(edQueryComInfo.getModelNum(), periodNum).getId();
                        VersionParam verParam = new VersionParam(edQueryComInfo.getModelId(), sceneId, yearId, periodId);
                        for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
                            if (scope.getMember() != null) {
                                // The scope member's long number is read from the member tree to
                                // build the range item.
                                IDNumberTreeNode membNode = MemberReader.findMemberById(edQueryComInfo.getModelId(), scope.getMember().getDimension().getUqCode(), scope.getMember().getId());
                                String longnumber = membNode.getLongNumber();
                                MembRangeItem item = new MembRangeItem(scope.getMember().getDimension().getUqCode(), scope.getMember().getId(), longnumber, scope.getMember().getNumber(),
                                        scope.getRangeId(), scope.isCustom(), edQueryComInfo.getModelId());
                                // An alias of the list is needed because a lambda can only capture
                                // effectively final locals.
                                List<String> finalNumbers = numbers;
                                // Intercompany members are matched against the scenario, year and
                                // period version; other dimensions match their range without a
                                // version.
                                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(scope.getMember().getDimension().getNumber())) {
                                    item.matchItem4Ic(verParam, c -> finalNumbers.add(c.getNumber()));
                                } else {
                                    item.matchItems(c -> finalNumbers.add(c.getNumber()));
                                }
                            }
                        }
                        // If no scope has a member, an empty array is added as the filter for that
                        // dimension.
                        edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
                    }
                }
            }

            // The p2 of the returned pair is used as the real currency for the main organisation.
            String realCurNum = (String) TransMemberUtil
                    .transOrgAndCurbyOrgId(orgSupplier.get_modelId(), orgSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0, 0).p2;

            // 取出当前组织的上级组织编码
            IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree", orgSupplier.get_mainOrgId());
            String parentOrgNum = "";
            if (treeNode.getParent() != null) {
                parentOrgNum = treeNode.getParent().getNumber();
            }
            edQueryComInfo.setParentOrg(parentOrgNum);
            // Sums are requested only for the read-only path, following isOnlyRead.
            edQueryComInfo.setNeedSum(isOnlyRead);
            // 币别过滤替换为实际币别
            for (Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
                if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                    continue;
                } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    dimFilter.getValue()[0] = realCurNum;
                }
            }

            // A new list is built so that adding ENTITY does not change the list held by
            // extendInfo.
            List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
            /**
             * 显示数据来源组织时需要取出拓展数据对应的entity
             */
            if (!forOrgSave && extendInfo.isShowDataSourceOrg()) {
                // At most one of the two ENTITY additions runs, because KEEPENTITY implies a
                // non-null extmerge and therefore organisation-save mode.
                floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
            }

            // KEEPENTITY时保留组织维度
            if (ExtMergeEnum.KEEPENTITY == extmerge) {
                floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
            }
            edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
            // Extended columns exclude any column that is also selected as a floating dimension.
            List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
            edQueryComInfo.setExtselects(extcols.toArray(new String[0]));

            // 设置需要合计的列
            if (sumdata != null) {
                // Only sum columns that belong to this area's data model are requested.
                Set<String> scs = EDFormulaUtil.getSumColByModel(sumdata, edQueryComInfo.getDatamodel());
                edQueryComInfo.setSumcols(scs);
            }

            // In paged mode an existing cache id means "read the next page" and a missing one
            // means "first open".
            if (isSplitPage) {
                try {
                    String cacheId = pos2EDResultCacheId.get(posInfo.getOriginalAreaRange());
                    if (cacheId != null) {
                        // The cursor map must hold an entry whenever the cache id map does, or
                        // unboxing the missing cursor fails.
                        int startIndex = originRange2Cursors.get(posInfo.getOriginalAreaRange());
                        edQueryComInfo.setTransDate(true);
                        // startIndex要跳过，且每次只读取指定行
                        EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cacheId, startIndex, bizPageSize), edQueryComInfo);
                        DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), cacheId, posInfo, edResultSet,
                                startIndex + edResultSet.getFetchSize());
                        dataSetInfos.add(dataSetInfo);
                    } else {
                        // FIRSTOPEN is set so other code on this thread can tell the data was
                        // freshly queried.
                        ThreadCache.put(FIRSTOPEN, "1");
                        Pair<String, EDResultSet> edResultSet = queryData(edQueryComInfo, extendInfo, 0, bizPageSize, orgSupplier);
                        // On a first page the cursor is set to bizPageSize, even if fewer rows
                        // exist.
                        DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), edResultSet.p1, posInfo, edResultSet.p2, bizPageSize);
                        dataSetInfos.add(dataSetInfo);
                    }
                } catch (Exception e) {
                    // The error is logged and then rethrown unchanged, so callers still see the
                    // original exception.
                    log.error(e);
                    throw e;
                }
            } else {
                // The unpaged path reads every row and closes the cached DataSet at once, so the
                // returned cache id cannot be used to resume; the cursor is -1.
                Pair<String, EDResultSet> edResultSet = queryData(edQueryComInfo, extendInfo, 0, -1, orgSupplier);
                DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), edResultSet.p1, posInfo, edResultSet.p2, -1);
                dataSetInfos.add(dataSetInfo);
                DataSetUtil.close(edResultSet.p1);
            }
            // 获取sum值
            Map<String, BigDecimal> sumValue = EDFormulaUtil.getSumValue(edQueryComInfo);
            if (!sumValue.isEmpty()) {
                Map<String, BigDecimal> result = new HashMap<>(16);
                sumValue.forEach((k, v) -> {
                    BigDecimal decimal = result.put(k + "|" + posInfo.getAreaRange(), v);
                });
                sumValue = result;
            }
            sumvalues.putAll(sumValue);
        }
        // 将合计值写回表格
        EDFormulaUtil.fixSumValueToSm(sm, sumdata, sumvalues);
        return dataSetInfos;
    }

    /**
     * Builds sort, display and zero-row settings from extendInfo, then caches a DataSet for the
     * query and returns the cache id paired with the filled result; the cache stays open and the
     * caller decides when to close it.
     */
    public static Pair<String, EDResultSet> queryData(EdQueryComInfo comInfo, ExtendInfo extendInfo, int startIndex,
        int bizPageSize, OrgRelaMembSupplier orgSupplier) {
        if (extendInfo != null) {
            EDSortInfo esi = new EDSortInfo();
            esi.setSortInfos(extendInfo.getSortInfos());
            esi.setTopField(extendInfo.getTopField());
            esi.setTopCount(extendInfo.getTopCount());
            if (orgSupplier != null) {
                // The consolidation scheme id is read from the main organisation's entity-tree
                // row, so that row must exist.
                QFBuilder qfBuilder = new QFBuilder("id", "=", orgSupplier.get_mainOrgId());
                DynamicObject entityObj = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                        qfBuilder.toArray());
                esi.setCslschemeId(entityObj.getLong("cslscheme"));
            }
            // Each floating dimension's member display pattern is passed to the sort info, keyed
            // by dimension number.
            Map<String, PositionInfo.FloatMemDisplayPattern> st = new HashMap<>(extendInfo.getFloatdims().size());
            for (FloatDimInfo fd : extendInfo.getFloatdims()) {
                st.put(fd.getDimension().getNumber(), fd.getFloatMemDisplayPattern());
            }
            esi.setShowType(st);
            comInfo.setSortInfo(esi);
            // 全行为零及零值列的过滤设置
            comInfo.setShowWholeRowZero(extendInfo.isShowWholeRowZero());
            comInfo.setFilterZeroFields(extendInfo.getZeroNotShowCols());
            // 非查询使用的情况下，根据当前组织和拓展分组设置动态设置是否全行为0不显示
            if (!extendInfo.isShowWholeRowZero() && orgSupplier != null && !comInfo.isDataUseInQuery()) {
                IDNumberTreeNode orgNode = MemberReader.findMemberById(comInfo.getModelId(), "bcm_entitymembertree",
                        orgSupplier.get_mainOrgId());
                boolean isMerge = !orgNode.isLeaf() && comInfo.getGroupObject().getBoolean("isparticipmerge");
                comInfo.setShowWholeRowZero(!isMerge);
            }
        }
        if (orgSupplier != null) {
            comInfo.setMainOrgId(orgSupplier.get_mainOrgId());
        }
        // 查询拓展数据DataSet，生成dataSet缓存
        DataSet ds = ExtDataServiceHelper.queryDataset(comInfo);
        // Caching the DataSet lets later pages be read by cache id without running the query
        // again.
        String cache = DataSetUtil.cacheDataSet(ds);
        comInfo.setTransDate(true);
        // A positive page size reads bizPageSize rows starting at startIndex; zero or negative
        // reads the whole cache.
        if (bizPageSize > 0) {
            EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cache, startIndex, bizPageSize), comInfo);
            Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
            return pair;
        }

        EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cache), comInfo);
        Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
        return pair;
    }

    /**
     * 拓展区域从首行到最后一行有数据的行数<br/>
     * 
     * @param sm
     * @param pos
     * @return
     */
    public static Integer getHasDataRowMaxCount(SpreadManager sm, PositionInfo pos) {
        // Scans the area from its bottom row upward and stops at the first row holding a non-null
        // value inside the area's columns.
        RangeModel rangeModel = new RangeModel(pos.getAreaRange());

        int y_start = rangeModel.getY_start();
        int y_end = rangeModel.getY_end();
        int x_start = rangeModel.getX_start();
        int x_end = rangeModel.getX_end();
        Sheet sheet = sm.getBook().getSheet(0);
        int lastHasVauleIndex = -1;
        for (int cur_Index = y_end; cur_Index >= y_start; cur_Index--) {
            // Cells outside the area's column span are ignored, so values beside the area do not
            // count.
            List<Cell> row = sheet.getRow(cur_Index);
            for (Cell cell : row) {
                if (cell.getCol() < x_start || cell.getCol() > x_end) {
                    continue;
                } else {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
            }

            if (lastHasVauleIndex != -1) {
                break;
            }
        }

        // The count runs from the first area row to the last row with data: y_start 2 and a last
        // value at row 6 give 5; an empty area gives 0.
        return lastHasVauleIndex < 0 ? 0 : (lastHasVauleIndex - y_start + 1);
    }

    /**
     * 分页缓存的dataset信息
     *
     */
    public static class DataModelDataSetInfo {

        /**
         * The extended model number of the area.
         */
        public String dataModelNumber;
        /**
         * DataSet cache id used to fetch further pages.
         */
        public String cacheId;
        /**
         * Start index of the next page, or -1 when every row was read.
         */
        public Integer cursor;
        public PositionInfo positionInfo;
        public EDResultSet edResultSet;

        public DataModelDataSetInfo(String dataModelNumber, String cacheId, PositionInfo positionInfo, EDResultSet edResultSet, Integer cursor) {
            super();
            this.dataModelNumber = dataModelNumber;
            this.cacheId = cacheId;
            this.positionInfo = positionInfo;
            this.edResultSet = edResultSet;
            this.cursor = cursor;
        }

    }

    /**
     * 构建查询的固定维度过滤
     * 
     * @param domain
     * @param edQueryComInfo
     */
    private static void buildQueryFilter(Domain domain, EdQueryComInfo edQueryComInfo) {
        // One set is reused for each dimension, so it is cleared at the start of every iteration.
        Set<String> memberSets = new HashSet<>(16);
        for (IDimension d : domain.getDimensions()) {
            memberSets.clear();
            // 如果不是固定维度，不下推求解条件
            if (!ExtDataUtil.fixDims.contains(d.getNumber())) {
                continue;
            }
            for (IDimMember m : d.getMembers()) {
                if (m != null) {
                    memberSets.add(m.getNumber());
                }
            }
            // A dimension whose members are all null adds no filter.
            if (memberSets.isEmpty()) { // 如果是都为null
                continue;
            }
            // In organisation-save mode the process and audit-trail values are replaced by fixed
            // members (see addFilterForOrgSave).
            if (edQueryComInfo.isUseForOrgSave()) {
                addFilterForOrgSave(edQueryComInfo, d.getNumber(), memberSets.toArray(new String[0]));
            } else {
                edQueryComInfo.addDimFilter(d.getNumber(), memberSets.toArray(new String[0]));
            }
        }
    }

    /**
     * 构建保存的固定维度，返回非固定维度
     * 
     * @param domain
     * @param edSaveComInfo
     * @return
     */
    private static Map<String, String> buildSaveFilter(Domain domain, EDSaveComInfo edSaveComInfo) {
        // Fixed dimensions go into edSaveComInfo as fixed dimensions; the rest are returned as
        // dimension number to member number in iteration order, where a later member of the same
        // dimension replaces an earlier one.
        Map<String, String> mddDim = new LinkedHashMap<>(16);
        for (IDimension d : domain.getDimensions()) {
            for (IDimMember m : d.getMembers()) {
                // The fixed/non-fixed test uses the member's own dimension number, while the
                // recorded key is the domain dimension's number.
                if (ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
                    edSaveComInfo.addfixedDimension(d.getNumber(), m.getNumber());
                } else {
                    mddDim.put(d.getNumber(), m.getNumber());
                }
            }
        }
        return mddDim;
    }

    /**
     * 保存拓展模型的数据到表中 只处理表页内的数据，不处理拓展region相关逻辑
     *
     * @param sm
     * @param showNumber
     * @param orgSupplier
     * @return
     */
    public Map<PositionInfo, EDResultSet> saveExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier,
        Map<String, String> dataModelNum2CacheId) {
        // The returned map is created here and returned as it is.
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        // 获取已被禁用的拓展数据模型
        Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        // 清空唯一性字段校验
        dataModel2OriPosUniques.clear();
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            // 锁定的区域不保存
            if (getLockAreas().contains(posInfo.getOriginalAreaRange())) {
                continue;
            }
            if (extendInfo == null) {
                continue;
            }
            // 拓展模型被禁用，跳过保存
            if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                // Skipped areas are recorded by display range for getMessage.
                message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
                continue;
            }

            EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
            // 获取需要保存的数据，根据拓展域和保存项设置来判断
            Pair<Set<Long>, List<Integer>> del_newRows = buildSaveInfo(sm, (OrgRelaMembSupplier) orgSupplier, edSaveComInfo, posInfo, dataModelNum2CacheId);
            if (del_newRows == null) {
                continue;
            }

            // 用于删除数据的保存信息
            EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
            edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
            edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
            edclearComInfo.setDims(edSaveComInfo.getDims());
            edclearComInfo.setCols(edSaveComInfo.getCols());
            long[] ids;
            // Each area gets its own new transaction: a failure rolls back only this area, while
            // areas saved earlier in the loop stay committed.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    ExtDataServiceHelper.deleteDataBySaveInfo(del_newRows.p1, edclearComInfo);
                    ids = ExtDataServiceHelper.saveData(edSaveComInfo);
                } catch (Exception e) {
                    th.markRollback();
                    throw new EDSaveException(e, new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))));
                }
            }
            Sheet sheet = sm.getBook().getSheet(0);
            RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
            int startColIndex = rangeModel.getX_start();
            int endColIndex = rangeModel.getX_end();
            // An entity column index of -1 means the area has no source-organisation column.
            Integer entityIndex = sm.getExtEntityHeadCol(posInfo);
            // 清除已删除行的组织值和行id
            if (!del_newRows.p1.isEmpty()) {
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    Cell cell = sheet.getCell(i, entityIndex != -1 ? entityIndex : startColIndex);
                    if (del_newRows.p1.contains(cell.getEXTROWPKID())) {
                        if (entityIndex != -1) {
                            cell.setValue(null);
                        }
                        // 及时删除pkId信息
                        for (int j = rangeModel.getX_start(); j <= rangeModel.getX_end(); j++) {
                            cell = sheet.getCell(i, j);
                            cell.removeUserObject("extrowpkid");
                        }
                    }
                }
            }
            // 保存成功
            if (ids != null && ids.length > 0) {
                PositionInfo.FloatMemDisplayPattern orgisplayEnum = extendInfo.getOrgDisplayPattern();
                // 写入id
                for (int i = 0; i < del_newRows.p2.size(); i++) {
                    List<Cell> row = sheet.getRow(del_newRows.p2.get(i));
                    for (Cell cell : row) {
                        // The entity cell of a newly saved row is reset to the current main
                        // organisation, replacing any members it held, and its text is built with
                        // the area's organisation display pattern.
                        if (entityIndex == cell.getCol()) {
                            // 用当前组织，修改单元格成员集合&显示值
                            IDNumberTreeNode org = MemberReader.findMemberById(edSaveComInfo.getModelNum(), "bcm_entitymembertree", ((OrgRelaMembSupplier) orgSupplier).get_mainOrgId());
                            IDimMember member = new DimMember(org.getName(), org.getNumber(), null, new Dimension("", org.getDimNumber(), null));
                            if (cell.getMemberFromUserObject() != null) {
                                cell.getMemberFromUserObject().clear();
                            }
                            cell.addDim2UserObject(member);
                            cell.setValue(cell.displayDimMsg(orgisplayEnum.getIndex()));
                        }
                        // Every cell in the area's column span receives the new row id, and
                        // extrowSpkid is set to "1".
                        if (startColIndex <= cell.getCol() && endColIndex >= cell.getCol()) {
                            // 设置当前的拓展id
                            cell.getUserObject().put("extrowpkid", ids[i]);
                            cell.getUserObject().put("extrowSpkid", "1");
                        }
                    }
                }
            }
        }
        return pos2EDResult;
    }

    /**
     * 给插件使用excel客户端保存数据
     *
     * @param showNumber
     * @param orgSupplier
     * @param posInfo
     * @param edSaveComInfo
     * @param sourceOrgs
     * @param headSeqExtCols
     * @param delIds
     */
    public static void saveExtDatasForExcelClient(String showNumber, IRelaMembSupplier<String, String> orgSupplier,
        PositionInfo posInfo, EDSaveComInfo edSaveComInfo, List<String> sourceOrgs, List<String> headSeqExtCols, List<Long> delIds) {
        // 获取已被禁用的拓展数据模型
        Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        ExtendInfo extendInfo = posInfo.getExtendInfo();
        if (extendInfo == null) {
            return;
        }
        // 拓展模型被禁用，跳过保存
        if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
            return;
        }

        // 保存前校验
        correctFilter((OrgRelaMembSupplier) orgSupplier, edSaveComInfo);
        ExtDataHandleService service = new ExtDataHandleService();
        service.checkExtDataByExtModel(null, edSaveComInfo, posInfo, sourceOrgs, null, Pair.onePair(new HashSet<>(4), new ArrayList<>(4)));

        // 自动聚合
        autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
        // 忽略全部空行
        List<Long> del_pkIds = delIds;
        // The caller's delIds list itself is extended, with 0 and with the ids of fully empty
        // update rows.
        del_pkIds.add(0L);
        Map<Long, Object[]> updateRows = edSaveComInfo.getUpdateValues();
        // An update row whose values are all null is deleted instead of updated.
        for (Entry<Long, Object[]> valueRow : updateRows.entrySet()) {
            boolean isEffectiveRow = false;
            for (Object o : valueRow.getValue()) {
                if (o != null) {
                    isEffectiveRow = true;
                }
            }
            if (!isEffectiveRow) {
                del_pkIds.add(valueRow.getKey());
            }
        }
        EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
        edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
        edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
        edclearComInfo.setDims(edSaveComInfo.getDims());
        edclearComInfo.setCols(edSaveComInfo.getCols());
        // Organisation eligibility is checked only after validation, so validation errors are
        // still thrown for an area that then saves nothing.
        boolean canSave = checkMergeOrgSave((OrgRelaMembSupplier) orgSupplier, posInfo);
        if (!canSave) {
            return;
        }
        // 保存数据
        try (TXHandle th = TX.requiresNew()) {
            try {
                ExtDataServiceHelper.deleteDataBySaveInfo(del_pkIds, edclearComInfo);
                ExtDataServiceHelper.saveData(edSaveComInfo);
            } catch (Exception e) {
                th.markRollback();
                throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
            }
        }
    }

    /**
     * 删除拓展模型的数据 只处理表页的数据，不处理拓展Region相关逻辑
     *
     * @param sm
     * @param showNumber
     * @param orgSupplier
     */
    public void clearExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
        // Deletes all stored data in the filter scope of each enabled extended area, one new
        // transaction per area; lockAreas is not consulted here.
        Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            if (extendInfo == null) {
                continue;
            }
            if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                // Disabled models are skipped and reported through message, as in saveExtData.
                message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
                continue;
            }
            EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());

            Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
            mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));

            // 保存前纠正filter
            correctFilter((OrgRelaMembSupplier) orgSupplier, edclearComInfo);

            try (TXHandle th = TX.requiresNew()) {
                try {
                    // This overload takes no id set, so rows are deleted by scope rather than by
                    // id.
                    ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
                } catch (Exception e) {
                    th.markRollback();
                    throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
                }
            }
        }
    }

    /**
     * Returns false when the area has no extended information, or when the main organisation is
     * not a leaf and the area's group is flagged to take part in merging; a leaf organisation
     * always passes.
     */
    public static boolean checkMergeOrgSave(OrgRelaMembSupplier orgSupplier, PositionInfo posInfo) {
        if (posInfo.getExtendInfo() != null) {
            IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree", orgSupplier.get_mainOrgId());
            boolean isLeaf = treeNode.isLeaf();
            String extGroup = posInfo.getExtendInfo().getExtGroup();
            QFilter modelQF = new QFilter("model.id", "=", orgSupplier.get_modelId());
            QFilter numQF = new QFilter("number", "=", extGroup);
            // The group is looked up by model id and group number in bcm_structofextend, so that
            // row must exist.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[] { modelQF, numQF });
            if (!isLeaf && dy.getBoolean("isparticipmerge")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 读取表页的所有修改过的需要保存的数据
     * 
     * @param sm
     * @param orgSupplier
     * @param edSaveComInfo
     * @param posInfo
     * @param
     *      <String,
     *      String> dataModelNum2CacheId
     * @return
     */
    private Pair<Set<Long>, List<Integer>> buildSaveInfo(SpreadManager sm, OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo,
        PositionInfo posInfo, Map<String, String> dataModelNum2CacheId) {
        // Page then viewpoint fixed dimensions are copied into the save info.
        Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
        mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));

        // 保存前纠正filter
        correctFilter(orgSupplier, edSaveComInfo);

        // 数据锁定时不保存
        if (ExtDataServiceHelper.checkDataLocked(edSaveComInfo)) {
            return null;
        }

        // No dimensions are added to pvMddDims in this method, so the saved dimensions and
        // mddDimSize come only from header columns.
        List<String> pvMddDims = new ArrayList<>(16);// >>> 切点 <<< 用于存PV的维度
        // 有哪些是浮动维度
        List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
        // 非浮动维度的拓展列
        List<String> extCols = posInfo.getExtendInfo().getCols().stream().filter(c -> !mddColDims.contains(c)).collect(Collectors.toList());
        // The area range "A3:F20" is split at ':' to get the start and end cell coordinates.
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        int startColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[0]);
        int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
        int endColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[1]);
        // The header row is the row just above the area; an area starting at row 0 uses its own
        // first row.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        List<String> headSeqMddCols = new ArrayList<>(16); // 存维度的head的序列
        List<String> headSeqExtCols = new ArrayList<>(16); // 存拓展列的序列
        List<Integer> headMddColIndexs = new ArrayList<>(16); // 存维度列的列号
        List<Integer> headExtColIndexs = new ArrayList<>(16); // 存拓展列的列号
        // 拓展列列号 -> 拓展列编码
        Map<Integer, String> headExtColIndexs2col = new HashMap<>(16);
        // mddDim -> FixMemebers
        Map<String, String> mddDdim2FixMembers = new HashMap<>(16);
        // 多选F7类型的拓展列
        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(extCols, edSaveComInfo.getModelId());
        // 表格自带的固定成员
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.isFixMember()) {
                mddDdim2FixMembers.put(floatdim.getDimension().getNumber(), floatdim.getMember().getNumber());
            }
        }
        int sourceOrgIndex = -1;
        RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
        Sheet sheet = sm.getBook().getSheet(0);
        // Header cells are classified by extended column number into floating dimensions, extended
        // columns or the "Entity" source-org column; their left-to-right order fixes the column
        // and dimension order of every saved row.
        for (Cell cell : sheet.getRow(headerRow)) { // head row
            if (cell.getCol() < rangeModel.getX_start() || cell.getCol() > rangeModel.getX_end()) {
                continue;
            } else {
                String extColNumber = cell.getEXTColNumber();
                if (!extColNumber.isEmpty()) {
                    if (mddColDims.contains(extColNumber)) {
                        headSeqMddCols.add(extColNumber);
                        headMddColIndexs.add(cell.getCol());
                    } else if (extCols.contains(extColNumber)) {
                        headSeqExtCols.add(extColNumber);
                        headExtColIndexs.add(cell.getCol());
                        headExtColIndexs2col.put(cell.getCol(), extColNumber);
                    } else if ("Entity".equals(extColNumber)) {
                        sourceOrgIndex = cell.getCol();
                    }
                }
            }
        }
        // 1.获取列的顺序
        edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
        headSeqMddCols.addAll(pvMddDims);// >>> 切点 <<< PV的维度进行拼接
        // 2.获取维度的顺序
        edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));
        int mddDimSize = headMddColIndexs.size() + pvMddDims.size();
        List<String> sourceOrgs = new ArrayList<>(16);

        Set<Long> del_pkIds = new HashSet<>(16);
        List<Integer> newRows = new ArrayList<>(16);// 记录的原数据的那一行
        List<Object[]> sheetExtRows = new ArrayList<>(16);

        // 3.获取需要保存的数据(包含维度和非维度的所有数据以及标注)
        for (int i = startRowIndex; i <= endRowIndex; i++) {
            Object[] valueRow = new Object[headExtColIndexs.size()];
            String[] dimValueRow = new String[mddDimSize];
            int extV = 0;
            int mddV = 0;
            long pkId = 0;
            List<Cell> row = sheet.getRow(i, true);

            for (Cell cell : row) {
                int col = cell.getCol();
                if (col < startColIndex || col > endColIndex) {
                    continue;
                }
                // 取值顺序全部按照range的cell来算
                if (headExtColIndexs.contains(col)) {
                    // 如果是F7的编辑格取编码，否则取值
                    Object v;
                    // For F7 columns the first member's number is used when a member is present;
                    // otherwise the raw cell value is used.
                    if (multiF7ValueByExtMems.containsKey(headExtColIndexs2col.get(col))) {
                        v = (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) ? cell.getValue()
                                : cell.getMemberFromUserObject().get(0).getNumber();
                    } else {
                        v = cell.getValue();
                    }
                    valueRow[extV] = v;
                    extV++;
                } else if (headMddColIndexs.contains(col)) {
                    // 无成员时取空字符串
                    dimValueRow[mddV] = (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) ? ""
                            : cell.getMemberFromUserObject().get(0).getNumber();
                    // A fixed floating member overrides whatever member the cell holds.
                    if (mddDdim2FixMembers.containsKey(headSeqMddCols.get(headMddColIndexs.indexOf(col)))) {
                        String fixMemNum = mddDdim2FixMembers.get(headSeqMddCols.get(headMddColIndexs.indexOf(col)));
                        dimValueRow[mddV] = fixMemNum;
                    }
                    mddV++;
                } else if (sourceOrgIndex == col) {
                    // 来源组织的列
                    sourceOrgs.add(cell.getMemberFromUserObject() == null ? edSaveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber())
                            : cell.getMemberFromUserObject().get(0).getNumber());
                }

                // The row id is taken from the first cell in the area carrying extrowpkid,
                // accepting either a Long or an Integer.
                if (pkId == 0) {
                    Object object = cell.getUserObject("extrowpkid");
                    pkId = object != null ? (object instanceof Long ? (long) object : (int) object) : 0;
                }
            }
            // A row is effective when any extended column has a non-null value.
            boolean isEffectiveRow = false;
            for (Object o : valueRow) {
                if (o != null) {
                    isEffectiveRow = true;
                    break;
                }
            }
            try {
                if (!isEffectiveRow) {
                    // 拓展列为空但非固定维度列有数据，则此时整行数据也应当保存
                    int index = 0;
                    for (String o : dimValueRow) {
                        String headDim = headSeqMddCols.get(index);
                        index++;
                        if (!mddDdim2FixMembers.containsKey(headDim)) {// 跳过固定的维度
                            if (StringUtils.isNotEmpty(o) && !mddDdim2FixMembers.containsKey(o)) {// 跳过固定的数据
                                isEffectiveRow = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
            // Every effective row, changed or not, is kept for uniqueness checking.
            if (isEffectiveRow) {
                Object[] extRow = edSaveComInfo.getRowValue(valueRow, dimValueRow);
                sheetExtRows.add(extRow);
            }
            // Only changed rows are written: an effective row with id 0 is inserted, an effective
            // row with an id is updated, and an empty row with an id is deleted; an empty new row
            // is ignored.
            if (sheet.getChangedRows().contains(i)) {
                if (isEffectiveRow) {
                    // 当前行有数据
                    // 新增的情况下extRowPkID不存在，修改的情况下extRowPkID存在
                    if (pkId == 0) {
                        // 新增
                        newRows.add(i);
                        edSaveComInfo.addValue(valueRow, dimValueRow);
                    } else {
                        // 修改
                        edSaveComInfo.putUpdateValues(pkId, valueRow, dimValueRow);
                    }
                } else {
                    // 当前行没有数据
                    if (pkId != 0) {
                        // 删除
                        del_pkIds.add(pkId);
                    }
                }
            }
        }

        // 4.加入该区域额外需要删除的行
        if (oriPos2DelRows.get(posInfo.getOriginalAreaRange()) != null) {
            del_pkIds.addAll(oriPos2DelRows.get(posInfo.getOriginalAreaRange()));
        }
        Pair<Set<Long>, List<Integer>> del_AddRows = Pair.onePair(del_pkIds, newRows);

        // Validation throws KDBizException on a failure, which stops saveExtData before this
        // area's transaction starts.
        checkExtDataByExtModel(sheetExtRows, edSaveComInfo, posInfo, sourceOrgs, dataModelNum2CacheId, del_AddRows);

        // 自动聚合
        autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
        return del_AddRows;
    }

    /**
     * 用缓存的该区域全部拓展数据校验唯一性，跳过表格中已加载、已删除和正在修改的行
     * 
     * @param edSaveComInfo
     * @param posInfo
     * @param notNumUniques
     * @param dataModelNum2CacheId
     * @param del_AddRows
     * @param areaKeyCount
     *            该区域自身行的唯一性key数
     */
    private void checkAllExtdataByExtModel(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> notNumUniques,
        Map<String, String> dataModelNum2CacheId, Pair<Set<Long>, List<Integer>> del_AddRows, int areaKeyCount) {
        if (dataModelNum2CacheId == null) {
            return;
        }
        String cacheId = dataModelNum2CacheId.get(posInfo.getOriginalAreaRange());
        if (cacheId == null) {
            return;
        }

        ExtendInfo extendInfo = posInfo.getExtendInfo();
        if (extendInfo != null) {
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(edSaveComInfo.getShowNumber(), extendInfo.getExtGroup(), extendInfo.getExtModelNumber());

            // Query filters are rebuilt from the save info's fixed dimensions so the cached rows
            // are read with the same scope.
            for (Entry<String, String> entry : edSaveComInfo.getfixedDimension().entrySet()) {
                edQueryComInfo.addDimFilter(entry.getKey(), new String[] { entry.getValue() });
            }
            for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
                List<String> numbers = new ArrayList<>();
                if (floatdim.isFixMember() && floatdim.getMember() != null) {
                    edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(), new String[] { floatdim.getMember().getNumber() });
                } else {
                    // Custom scopes are expanded through their defined range; other scopes with a
                    // member are expanded by range query.
                    for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
                        if (scope.isCustom()) {
                            numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scope.getMember().getDimension().getUqCode(),
                                    scope.getMember().getId(), scope.getMember().getNumber(), scope.getRangeId(), String.valueOf(edQueryComInfo.getModelId()),
                                    DetailTypeEnum.OTHERS));
                        } else if (scope.getMember() != null) {
                            numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scope.getMember().getDimension().getUqCode(),
                                    scope.getMember().getId(), scope.getMember().getNumber(), scope.getRangeId(), String.valueOf(edQueryComInfo.getModelId()),
                                    DetailTypeEnum.OTHERS));
                        }
                    }
                    edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
                }
            }
            edQueryComInfo.setParentOrg(edSaveComInfo.getParentOrg());
            List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
            if (extendInfo.isShowDataSourceOrg()) {
                floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
            }
            edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
            List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
            edQueryComInfo.setExtselects(extcols.toArray(new String[0]));

            // 校验唯一性
            // 读取缓存的数据并整合成行
            if (cacheId != null) {
                edQueryComInfo.setTransDate(true);
                EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cacheId), edQueryComInfo);
                // Reading the rows drains the result set.
                List<EDRow> rows = getRows(edResultSet);
                Set<Long> updatePkIDs = edSaveComInfo.getUpdateValues().keySet();

                // This returns the map stored for the area itself when one exists, so keys added
                // below are also kept in dataModel2OriPosUniques.
                Map<String, Integer> key2Rows = getExtModelPosKey2Rows(extendInfo.getExtModelNumber(), posInfo.getOriginalAreaRange());
                // Rows loaded into the sheet are the keys recorded for this area's own rows minus the
                // newly added rows. For example, 12 keys and 2 new rows give 10 loaded rows.
                int sheetLoadRowSize = areaKeyCount - del_AddRows.p2.size();
                int cursor = 0;
                for (EDRow row : rows) {
                    cursor++;
                    /**
                     * 跳过表格中已加载的行、已删除的行以及正在修改的行
                     */
                    if (cursor <= sheetLoadRowSize + del_AddRows.p1.size() || updatePkIDs.contains(row.getPkId())) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (notNumUniques.size() > 0) {
                        for (String unique : notNumUniques) {
                            Object value = row.getOriginalValue(unique);
                            // An Integer equal to EDSaveComInfo.dateError and any numeric zero are
                            // both written as "null", so values "A" and 0 give the key "A|null|".
                            if ((value instanceof Integer && EDSaveComInfo.dateError == (Integer) value)
                                    || (value instanceof Number && 0 == ((BigDecimal) value).compareTo(BigDecimal.ZERO))) {
                                sb.append("null").append("|");
                            } else {
                                sb.append(value).append("|");
                            }
                        }
                        String key = sb.toString();
                        if (key2Rows.containsKey(key)) {
                            int rowIndex = key2Rows.get(key);
                            // A stored -1 marks a key seen only among unloaded cached rows, so
                            // there is no sheet row to report and the generic message is used.
                            if (rowIndex == -1) {
                                throw new KDBizException(
                                        ResManager.loadKDString("拓展数据区域唯一性校验，数据存在重复记录，请展开全部数据检查后再保存。", "ExtDataHandleService_05", "fi-bcm-report", new Object[0]));
                            }
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("拓展数据区域唯一性校验，Line:%s 数据存在重复记录，请检查数据后再保存。", "ExtDataHandleService_04", "fi-bcm-report", new Object[0]),
                                    rowIndex));
                        } else {
                            // Unseen keys from unloaded rows are recorded as -1 so later
                            // duplicates among them are caught.
                            key2Rows.put(key, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验拓展数据的唯一性及必录项
     * 
     * @param sheetExtRows
     * @param edSaveComInfo
     * @param posInfo
     * @param sourceOrgs
     * @param dataModelNum2CacheId
     * @param del_AddRows
     *            [删除行id, 新增行号]
     */
    private void checkExtDataByExtModel(List<Object[]> sheetExtRows, EDSaveComInfo edSaveComInfo, PositionInfo posInfo,
        List<String> sourceOrgs, Map<String, String> dataModelNum2CacheId, Pair<Set<Long>, List<Integer>> del_AddRows) {
        String extModelNum = posInfo.getExtendInfo().getExtModelNumber();

        QFilter extModelFileter = new QFilter("number", "=", extModelNum);
        extModelFileter.and(new QFilter("model", "=", edSaveComInfo.getModelId()));
        // The extended model is found by its number within the current model, so that record must
        // exist.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,name", new QFilter[] { extModelFileter });

        String extModelName = dy.getString("name");
        ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));

        List<FieldEntry> fieldList = extModel.getFieldEntry();
        List<String> cols = Lists.newArrayList();
        List<String> dims = Lists.newArrayList();

        cols.addAll(Lists.newArrayList(edSaveComInfo.getCols()));
        dims.addAll(Lists.newArrayList(edSaveComInfo.getDims()));
        // 先过滤出表中提取到的列，用于后面校验
        fieldList.removeIf(f -> !cols.contains(f.getNumber()) && !dims.contains(f.getNumber()));
        // After this step cols lists extended columns followed by dimensions, and its indexes are
        // used to read each row array.
        cols.addAll(Lists.newArrayList(edSaveComInfo.getDims()));

        Map<String, String> num2Names = fieldList.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName()));

        // 1.必录项字段
        List<String> inputList = fieldList.stream().filter(f -> f.getIsNecessary()).map(f -> f.getNumber()).collect(Collectors.toList());

        // 2.唯一性字段
        List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
        List<String> notNumUniques = new ArrayList<>(16);
        notNumUniques.addAll(uniqueList);

        // 3.唯一性校验，包含同一数据模型其他区域已校验的key
        Map<String, Integer> key2Rows = getExtModelKey2Rows(posInfo.getExtendInfo().getExtModelNumber());
        int areaKeyCount = 0;
        int rowIndex = 0;
        // Sheet rows are used when given; otherwise the save info's own rows are checked.
        for (Object[] row : (sheetExtRows != null) ? sheetExtRows : edSaveComInfo.getAllValues()) {
            rowIndex++;
            StringBuilder sb = new StringBuilder();
            if (notNumUniques.size() > 0) {
                for (String unique : notNumUniques) {
                    // Unique fields not present in this area are left out of the key.
                    if (cols.indexOf(unique) < 0) {
                        continue;
                    }
                    Object value = row[cols.indexOf(unique)];
                    if ((value instanceof Integer && EDSaveComInfo.dateError == (Integer) value)
                            || (value instanceof Number && 0 == ((BigDecimal) value).compareTo(BigDecimal.ZERO))) {
                        sb.append("null").append("|");
                    } else {
                        sb.append(value).append("|");
                    }
                }
                String key = sb.toString();
                RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
                // The reported row is the area's start row plus the 1-based position among checked
                // rows: start 4 and the third row give 7.
                int y_index = rangeModel.getY_start() + rowIndex;

                // A duplicate key throws at once, naming both rows, or uses the generic message
                // when the earlier key came from unloaded data.
                if (key2Rows.containsKey(key)) {
                    if (key2Rows.get(key) == -1) {
                        throw new KDBizException(
                                ResManager.loadKDString("拓展数据区域唯一性校验，数据存在重复记录，请展开全部数据检查后再保存。", "ExtDataHandleService_05", "fi-bcm-report", new Object[0]));
                    }
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("拓展数据区域唯一性校验，请检查数据后再保存：Line:%1$s与Line:%2$s重复。", "ExtDataHandleService_03", "fi-bcm-report", new Object[0]),
                            key2Rows.get(key), y_index));
                }
                key2Rows.put(key, y_index);
                // areaKeyCount counts only this area's own rows, later used to work out how many
                // cached rows are on the sheet.
                areaKeyCount++;

            }

            // 4.必录项校验
            List<String> mustInput = new ArrayList<>(16);
            for (String input : inputList) {
                if (cols.indexOf(input) < 0) {
                    continue;
                }
                if (row[cols.indexOf(input)] == null || StringUtils.isEmpty(row[cols.indexOf(input)].toString())) {
                    mustInput.add(input + "|" + num2Names.get(input));
                }
                if (!mustInput.isEmpty()) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("拓展数据区域所属的拓展数据模型%1$s设置了%2$s为必录项，请补充完整信息后再保存。", "ExtDataHandleService_02", "fi-bcm-report",
                                            new Object[0]),
                                    posInfo.getExtendInfo().getExtModelNumber() + "|" + extModelName, String.join("、", mustInput)));
                }
            }
        }
        // The stored map holds this area's keys together with keys merged from earlier areas of
        // the same model.
        dataModel2OriPosUniques.put(posInfo.getExtendInfo().getExtModelNumber(), posInfo.getOriginalAreaRange(), key2Rows);
        // 用缓存的全部数据校验唯一性
        checkAllExtdataByExtModel(edSaveComInfo, posInfo, notNumUniques, dataModelNum2CacheId, del_AddRows, areaKeyCount);
    }

    /**
     * 得到数据模型下所有区域的唯一性key集合
     * 
     * @param dataModelNum
     * 
     * @return
     *         Map < 唯一性key, 行号 >
     */
    private Map<String, Integer> getExtModelKey2Rows(String dataModelNum) {
        // The table row is a live view and not null, so an unknown model gives an empty map; a key
        // in more than one area keeps the row number of the area merged last.
        Map<String, Map<String, Integer>> rows = dataModel2OriPosUniques.row(dataModelNum);
        Map<String, Integer> key2Rows = new HashMap<>(16);
        if (rows != null) {
            for (Entry<String, Map<String, Integer>> entry : rows.entrySet()) {
                key2Rows.putAll(entry.getValue());
            }
        }
        return key2Rows;
    }

    /**
     * 得到数据模型在单个区域的唯一性key集合
     * 
     * @param dataModelNum
     * @param oriPosRange
     * @return
     *         Map < 唯一性key, 行号 >
     */
    private Map<String, Integer> getExtModelPosKey2Rows(String dataModelNum, String oriPosRange) {
        // Returns the stored map itself for the area, so callers' changes persist; otherwise a new
        // empty map that is not stored.
        Map<String, Map<String, Integer>> rows = dataModel2OriPosUniques.row(dataModelNum);
        Map<String, Integer> key2Rows = new HashMap<>(16);
        if (rows != null) {
            if (rows.get(oriPosRange) != null) {
                key2Rows = rows.get(oriPosRange);
            }
        }
        return key2Rows;
    }

    /**
     * 拓展自动聚合：非数值列相同的新增行合并，数值列求和
     * 
     * @param edSaveComInfo
     *            --- 拓展保存信息
     * @param posInfo
     *            --- 拓展区域信息
     */
    private static void autoDataAgg(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> headSeqExtCols) {
        // Merges only the new rows in edSaveComInfo.getValue; update rows are not touched.
        if (!posInfo.getExtendInfo().isRepAutoAgg()) {
            return;
        }
        // 获取表中提取的包含拓展列的所属拓展字段number
        Map<String, String> fieldMaps = edSaveComInfo.getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
        List<Integer> numCols = new ArrayList<>(16);
        ArrayListMultimap<String, Object[]> key2Rows = ArrayListMultimap.create();
        for (Entry<String, String> fieldMap : fieldMaps.entrySet()) {
            // A column counts as numeric when its mapped field name starts with "num"; its
            // position is taken from the header column order.
            if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
                numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
            }
        }
        // Rows are grouped by concatenating all non-numeric values, with null written as an empty
        // string.
        for (Object[] row : edSaveComInfo.getValue()) {
            // 非数值列进行分组
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                if (!numCols.contains(i)) {
                    sb.append(row[i] == null ? "" : row[i].toString());
                }
            }
            key2Rows.put(sb.toString(), row);
        }
        edSaveComInfo.getValue().clear();
        for (String key : key2Rows.keySet()) {
            List<Object[]> group = key2Rows.get(key);
            // In a group of several rows the numeric columns are summed into the first row and the
            // others are dropped: (X, 10) and (X, 5) become (X, 15); null amounts count as zero.
            if (group.size() > 1) {
                for (Integer numCol : numCols) {
                    BigDecimal aggNum = BigDecimal.ZERO;
                    for (Object[] row : group) {
                        if (row[numCol] != null) {
                            aggNum = aggNum.add((BigDecimal) row[numCol]);
                        }
                    }
                    group.get(0)[numCol] = aggNum;
                }
            }
            edSaveComInfo.getValue().add(group.get(0));
        }
    }

    /**
     * Appends one row holding, for each numeric column, the sum over all new rows; other columns
     * stay null, and at least one row must exist.
     */
    private static void showNumSum(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> headSeqExtCols) {
        // 数值列追加合计行
        if (!posInfo.getExtendInfo().isNumShowSum()) {
            return;
        }
        // 获取表中提取的包含拓展列的所属拓展字段number
        Map<String, String> fieldMaps = edSaveComInfo.getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
        List<Integer> numCols = new ArrayList<>(16);
        ArrayListMultimap.create();
        for (Entry<String, String> fieldMap : fieldMaps.entrySet()) {
            if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
                numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
            }
        }
        Object[] sumRow = new Object[edSaveComInfo.getValue().get(0).length];
        for (Integer numCol : numCols) {
            BigDecimal aggNum = BigDecimal.ZERO;
            for (Object[] row : edSaveComInfo.getValue()) {
                if (row[numCol] != null) {
                    aggNum = aggNum.add((BigDecimal) row[numCol]);
                }
            }
            sumRow[numCol] = aggNum;
        }
        edSaveComInfo.getValue().add(sumRow);
    }

    /**
     * Reads the process and currency from the fixed dimensions, converts the currency for the main
     * organisation, sets the parent org, and writes the real currency back through the map entry.
     */
    public static void correctFilter(OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo) {
        String oriBpNum = "";
        String oriCurNum = "";
        for (Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
            if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                oriBpNum = dimFilter.getValue();
            } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                oriCurNum = dimFilter.getValue();
            }
        }
        String realCurNum = (String) TransMemberUtil
                .transOrgAndCurbyOrgId(orgSupplier.get_modelId(), orgSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0, 0).p2;
        ProcessUtils.getRealProcess(oriBpNum);
        // 取出当前组织的上级组织编码
        IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree", orgSupplier.get_mainOrgId());
        String parentOrgNum = "";
        // A root organisation has no parent, so the parent org stays an empty string.
        if (treeNode.getParent() != null) {
            parentOrgNum = treeNode.getParent().getNumber();
        }
        edSaveComInfo.setParentOrg(parentOrgNum);
        // 币别替换为实际币别
        for (Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
            if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                continue;
            } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                dimFilter.setValue(realCurNum);
            }
        }
    }

    /**
     * 获取行值
     * 
     * @param setmap
     * @return
     */
    private static List<EDRow> getRows(EDResultSet setmap) {
        // Reads the result set to its end, so it cannot be iterated again afterwards.
        List<EDRow> rows = new ArrayList<EDRow>(16);
        while (setmap.next()) {
            rows.add(setmap.getRow());
        }
        return rows;
    }

    /**
     * Display area range to extended model number for areas skipped because the model is disabled.
     */
    public Map<String, String> getMessage() {
        return message;
    }

    public List<String> getMergeMessage() {
        return mergeMessage;
    }

    public Map<String, List<Long>> getOriPos2DelRows() {
        return oriPos2DelRows;
    }

    /**
     * Replaces the whole map; it must be set before saveExtData so buildSaveInfo sees the extra
     * deletions.
     */
    public void setOriPos2DelRows(Map<String, List<Long>> oriPos2DelRows) {
        this.oriPos2DelRows = oriPos2DelRows;
    }

    /**
     * Process and audit-trail filters always use their fixed members in organisation-save mode,
     * whatever values the sheet supplied.
     */
    private static void addFilterForOrgSave(EdQueryComInfo edQueryComInfo, String col, String... values) {
        if (DimTypesEnum.PROCESS.getNumber().equals(col)) {
            // 组织保存时过程和审计线索使用固定成员
            values = new String[] { "EIRpt" };
        }
        if (DimTypesEnum.AUDITTRIAL.getNumber().equals(col)) {
            values = new String[] { "EntityInput" };
        }
        edQueryComInfo.addDimFilter(col, values);
    }

    /**
     * @return
     *         the lockAreas
     */
    public Set<String> getLockAreas() {
        // Original area ranges excluded from saveExtData.
        return lockAreas;
    }

    /**
     * @param lockAreas
     *            the lockAreas to set
     */
    public void putLockAreas(Set<String> lockAreas) {
        // Adds to the existing set, so calls accumulate ranges instead of replacing them.
        this.lockAreas.addAll(lockAreas);
    }

}
