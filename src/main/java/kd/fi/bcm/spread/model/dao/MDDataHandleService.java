/*
 * Saves and loads a spreadsheet report's cell values against an OLAP cube, and writes query
 * results back onto sheet cells. On save, changed data cells are collected per area as member
 * keys, and view and page members become fixed dimensions. Currency, entity and process are either
 * moved into each key or translated per value before OlapServiceHelper.saveData runs, and text
 * cells may first be copied into the bcm_datacoverrecord table. On query, view, page, row and
 * column members become the filters of one SelectCommandInfo per area, and the results, keyed by
 * area range, go to updateCellValues. Calls in one thread share cached state: the CM043 flag per
 * cube, the member association table and the save source measure. Several helpers change the lists
 * or sets they receive (rejectDim, moveMC2RCFromPV, checkMemberExit, removePeriod), and save
 * depends on the order of those changes.
 */
package kd.fi.bcm.spread.model.dao;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.FillDataUtils;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * All members are static; the class is a set of save, query and cell-mapping helpers that keep no
 * instance state.
 */
public final class MDDataHandleService {
	
	/**
	 * Thread cache key under which a caller may put an OlapSourceEnum; save reads it to pick the
	 * source measure and uses M1 when the key is absent.
	 */
	public static final String SAVEOLAPENUMKEY = "mdsave.ose";
	
	private static final Log log = LogFactory.getLog(MDDataHandleService.class);

	/**
	 * Returns the first position of the Currency dimension in dimKey, or 10000 when none matches;
	 * save reads it only in branches where the currency is not taken from the view or page.
	 */
	private static int getCurrencyIndex(String[] dimKey) {
		for (int i = 0; i < dimKey.length; i++) {
			if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimKey[i])) {
				return i;
			}
		}
		return 10000;
	}

	/**
	 * Drops values whose scene, year and period are closed for the entity ("datastatus"), but only
	 * when CM012 is on. Fixed dimensions give the starting scene, year and period, and entityTuple
	 * the entity. A row or column dimension of the same name overrides them per value.
	 */
	private static Set<Tuple<String[], Object>> filterByPeriod(long modelId, Tuple<String, String> entityTuple,
			SaveCommandInfo info, Set<Tuple<String[], Object>> kvSets) {
		// 配置：CM012关闭之后不控制已关闭的财务环境
		if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
			return kvSets;
		}

		// MemberReader looks members up by model number, so the model row is read once to turn
		// modelId into its number.
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = String.join(",", "name", "number");
		qfBuilder.add(new QFilter("id", "=", modelId));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", qfilter, qfBuilder.toArray());
		String modelNum = dynamicObject.getString("number");
		String entity = entityTuple.v;
		String scene = null;
		String year = null;
		String period = null;
		// The fixed dimensions give the scene, year and period used for value keys that do not
		// carry those dimensions themselves.
		List<FixedDimension> fixedDimensions = info.getFixedDimensions();
		for (FixedDimension dimension : fixedDimensions) {
			if (PresetConstant.SCENE_DIM.equals(dimension.getName())) {
				scene = dimension.getValue();
			}
			if (PresetConstant.FY_DIM.equals(dimension.getName())) {
				year = dimension.getValue();
			}
			if (PresetConstant.PERIOD_DIM.equals(dimension.getName())) {
				period = dimension.getValue();
			}
		}
		// 拿需要保存的数据。
		List<String> dimensions = info.getDimensions();

		List<Tuple<String[], Object>> isCloseList = new ArrayList<>(10);
		Set<Tuple<String[], Object>> saveSet = new HashSet<>(1);
		for (Tuple<String[], Object> t : kvSets) {
			// 处理获取保存对应的期间，年，场景。
			for (int i = 0; i < dimensions.size(); i++) {
				String dim = dimensions.get(i);
				if (PresetConstant.SCENE_DIM.equals(dim)) {
					scene = t.k[i];
				}
				if (PresetConstant.FY_DIM.equals(dim)) {
					year = t.k[i];
				}
				if (PresetConstant.PERIOD_DIM.equals(dim)) {
					period = t.k[i];
				}
				if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
					entity = t.k[i];
				}
			}
			IDNumberTreeNode sceneMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.SCENE_DIM,
					scene);
			IDNumberTreeNode yearMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.FY_DIM, year);
			IDNumberTreeNode periodMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM,
					period);

			// 遍历每个数据，逐个判断当前操作的环境是否被关闭，收集需要取出的数据。
			boolean isOpen = PeriodSettingHelper.checkPeriodStatus(modelId, entity, sceneMemberByNumber.getId(),
					yearMemberByNumber.getId(), periodMemberByNumber.getId(), "datastatus");
			if (!isOpen) {
				isCloseList.add(t);
			}
		}
		// With no closed key the same set instance is returned; otherwise a new set keeps only the
		// open keys. Example: three keys, one in a closed period, gives a new set of two.
		if (isCloseList.size() > 0) {
			for (Tuple<String[], Object> kv : kvSets) {
				if (!isCloseList.contains(kv)) {
					saveSet.add(kv);
				}
			}
			return saveSet;
		}
		return kvSets;
	}

	// 保存 返回矫正或保存数据 保存这个PV 下的所有数据
	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> s,
			IRelaMembSupplier<String, String> c) {
		// Delegates with needClearDynaDelVals set to true, so deleted dynamic-row values are
		// cleared once the save ends.
		return save(sm, cubecatalog, s, c, true);
	}

	/**
	 * Resolves the sheet's special period or year members through periodSupplier first, then runs
	 * the same save.
	 */
	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> s,
			IRelaMembSupplier<String, String> c, IRelaMembSupplier<String, String> periodSupplier) {
		ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
		return save(sm, cubecatalog, s, c, true);
	}

	/**
	 * Saves every data area of the sheet: for each area it builds the dimension key, merges edited
	 * and deleted dynamic values, drops closed periods, fits currency, entity and process into
	 * each key, then stores text data and the OLAP cells, merging every area's VerifyResult.
	 */
	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> s,
			IRelaMembSupplier<String, String> c, boolean needClearDynaDelVals) {
		// A sheet with no data areas saves nothing, and the caller gets null rather than an empty
		// VerifyResult.
		if (sm.getAreaManager().getPositionSize() <= 0) {
			return null;
		}

		// 源常量 1， 过滤常量1， 源常量2，过滤常量2
		ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = sm.getFilter().getPageDomain();
		// Each flag is true only when its dimension is in the view or page while at least one of
		// the other two is not; with all three in the view, none is removed and the keys are saved
		// as they are.
		boolean isRemoveCurr = isRemoveCurr(viewPointDomain, pageDomain);
		boolean isRemoveEntity = isRemoveEntity(viewPointDomain, pageDomain);
		boolean isRemoveProcess = isRemoveProcess(viewPointDomain, pageDomain);
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		// 获取这个部件所有的数据。
		List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());
		// When CM043 is on, MyCompany tuples leave these lists, and a true result makes each area
		// add MyCompany back as a key dimension.
		boolean isMoveMC = moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
		long modelId = MemberReader.findModelIdByNum(cubecatalog);
		boolean isExceptionOrg = false;
		boolean cm043 = ConfigServiceHelper.getBoolParam(modelId, "CM043");
		Object orgnum = ThreadCache.get("orgnum");
		// With CM043 on, redirection is allowed unless the "orgnum" held in the thread cache is an
		// exception org of CM043; a view whose process is ERAdj and audit trail CWP skips the
		// exception lookup, so it always redirects.
		if (cm043) {
			boolean isCWP = isCWP(viewTuples, pageTuples);
			if (!isCWP) {
				Set<String> exceptOrgs = MemberPermHelper.getExceptOrgs(modelId, "CM043");
				// 在数据权限的例外组织中的不启用重定向
				isExceptionOrg = exceptOrgs.contains(orgnum);
			}
		}
		boolean canRedict = cm043 && !isExceptionOrg;
		// 获取cell 下的信息
		HashMultimap<PositionInfo, Tuple<String[], Object>> kvMaps = genCellSetParams(sm, cubecatalog, canRedict);

		SaveCommandInfo info = new SaveCommandInfo();
		if (sm.getFilter().isHasReactFixMember()) {
			List<Tuple<String, String>> redirectViewTuples = new ArrayList<>(16);
			Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
			// 对维度成员重定向
			for (Tuple<String, String> t : viewTuples) {
				// Without redirection only MyCompany members go through the association table;
				// with it, every member that has an entry is replaced. Example: if the table maps
				// (Account, A1) to A2, the view tuple Account=A1 becomes Account=A2 when canRedict
				// is true.
				if (!canRedict && !t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
					redirectViewTuples.add(Tuple.newOne(t.k, t.v));
				} else {
					redirectViewTuples.add(
							Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
				}
			}
			viewTuples = redirectViewTuples;
			List<Tuple<String, String>> redirectPageTuples = new ArrayList<>(16);
			for (Tuple<String, String> t : pageTuples) {
				if (!canRedict && !t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
					redirectPageTuples.add(Tuple.newOne(t.k, t.v));
				} else {
					redirectPageTuples.add(
							Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
				}
			}
			pageTuples = redirectPageTuples;
		}

		// 源常量 一些变量
		Tuple<String, String> viewCurrencyTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.CURRENCY.getNumber());
		Tuple<String, String> viewEntityTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.ENTITY.getNumber());
		Tuple<String, String> viewProcessTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.PROCESS.getNumber());

		// 剔除需要的一些变量 ：币种， 主体，流程。
		Tuple<String, String> currencyTuple = null;
		Tuple<String, String> entityTuple = null;
		Tuple<String, String> processTuple = null;

		// rejectDim removes the tuple from the lists, so a removed dimension is not added as a
		// fixed dimension at the next step and must come from each value key instead.
		if (isRemoveCurr) {
			currencyTuple = rejectDim(viewTuples, pageTuples, "Currency");
		}
		if (isRemoveEntity) {
			entityTuple = rejectDim(viewTuples, pageTuples, "Entity");
		}
		if (isRemoveProcess) {
			processTuple = rejectDim(viewTuples, pageTuples, "Process");
		}

		// View tuples are added before page tuples, and duplicates are not merged here.
		addFiexdDimension(info, viewTuples);
		addFiexdDimension(info, pageTuples);

		List<FixedDimension> itFixe = info.getFixedDimensions();

		// Replaces the fixed Currency member with the currency translated from s's main org and
		// the sheet's process and currency. The new entry is appended before the old one is
		// removed, so index still points at the old entry; a blank translation stops the save with
		// a RuntimeException.
		int index = -1;
		for (int i = 0; i < itFixe.size(); i++) {
			FixedDimension fixe = itFixe.get(i);
			if (!"Currency".equals(fixe.getName())) {
				continue;
			}
			// 第一置换，三个维度成员（币种维度、组织维度、流程维度）
			String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(cubecatalog,
					((OrgRelaMembSupplier) s).get_mainOrgId(), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PROCESS),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY), 0L, 0L).p2;
			if (StringUtils.isBlank(currencyNumber)) {
				throw new RuntimeException("real Currency dimension is null");
			}
			((SaveCommandInfo) info).addfixedDimension(new String[] { fixe.getName(), currencyNumber });
			index = i;
			break;
		}
		if (index != -1) {
			info.getFixedDimensions().remove(index);
		}
		// Only the money field is saved, plus the source measure added right after.
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		if (ThreadCache.exists("mdsave.ose")) {
			OlapCommandUtil.addSourceMeasure(cubecatalog, info,
					(OlapSourceEnum) ThreadCache.get("mdsave.ose"));
		} else {
			OlapCommandUtil.addSourceMeasure(cubecatalog, info, OlapSourceEnum.M1);
		}
		VerifyResult vr = new VerifyResult();
		// 遍历所有的区域
		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		// 过滤时期环境关闭，对应的主体数据
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> tuple = entry.getValue();
			// 合并一个区域内,获取行列的所有成员
			List<Tuple<String, String>> rowTuples = genTuples(tuple.k);
			List<Tuple<String, String>> colTuples = genTuples(tuple.v);
			if (rowTuples.isEmpty() || colTuples.isEmpty()) {
				continue;
			}
			// 从行列中获取维度Number
			List<String> dimKeySet = genDimKeySet(rowTuples, colTuples);
			boolean isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(),
					() -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
			if (isOpen) {
				// MyCompany becomes a key dimension when it was taken out of the view or page and
				// the rows and columns lack it; genCellSetParams appends the MyCompany member to
				// each key in that case.
				if (!dimKeySet.contains(DimTypesEnum.MYCOMPANY.getNumber()) && isMoveMC) {
					dimKeySet.add(DimTypesEnum.MYCOMPANY.getNumber());
				}
			}
			// Take the snapshot before the removed currency, entity and process dimensions are
			// appended. Then process_index and entity_index point at row and column positions
			// only. The appended dimensions follow in the order currency, entity, process, which
			// matches the appendCurrencyMen and appendMemb calls below. A removed dimension that the
			// rows or columns also hold takes its members from them, as if the view did not name it,
			// so neither dimKey nor the value key is extended with it. Example: rows and columns give
			// [Account, Process], and currency and process are removed from the view. dimKey becomes
			// [Account, Process, Currency], and each value key is extended with the currency only.
			List<String> originalDimKeySet = new ArrayList<>(dimKeySet);
			Tuple<String, String> pv_currencyTuple = currencyTuple != null && originalDimKeySet.contains(currencyTuple.k) ? null : viewCurrencyTuple;
			Tuple<String, String> pv_entityTuple = entityTuple != null && originalDimKeySet.contains(entityTuple.k) ? null : viewEntityTuple;
			Tuple<String, String> pv_processTuple = processTuple != null && originalDimKeySet.contains(processTuple.k) ? null : viewProcessTuple;
			if (currencyTuple != null && !dimKeySet.contains(currencyTuple.k)) {
				dimKeySet.add(currencyTuple.k);
			}
			if (entityTuple != null && !dimKeySet.contains(entityTuple.k)) {
				dimKeySet.add(entityTuple.k);
			}
			if (processTuple != null && !dimKeySet.contains(processTuple.k)) {
				dimKeySet.add(processTuple.k);
			}
			// 从行列上获取过程索引，主体索引。
			int process_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.PROCESS);
			int entity_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.ENTITY);
			String[] dimKey = dimKeySet.toArray(new String[0]);
			int currency_index = getCurrencyIndex(dimKey);

			// info's dimensions are overwritten for each area, while its fixed dimensions and
			// measures stay shared across all areas.
			info.setDimensions(dimKey);
			// removeAll both returns this area's edited values and takes them out of the multimap.
			Set<Tuple<String[], Object>> kvSets = kvMaps.removeAll(entry.getKey());
			Set<Tuple<String[], Object>> dynaDelKvSets = sm.getAreaManager().getDelDynaValsByPos(entry.getKey());
			// 筛选出数据库存在的数据
			checkMemberExit(entry, dimKeySet, dynaDelKvSets, cubecatalog);

			if ((kvSets == null || kvSets.isEmpty()) && (dynaDelKvSets == null || dynaDelKvSets.isEmpty())) {
				continue;
			}
			// Both sets are keyed by their members joined with "|", and an edited value wins over
			// a deletion with the same key. Example: edited A|B=5 and deleted A|B and A|C give
			// A|B=5 and the deleted A|C.
			if (kvSets != null && !kvSets.isEmpty()) {
				if (dynaDelKvSets != null && !dynaDelKvSets.isEmpty() && kvSets != null && !kvSets.isEmpty()) {
					Map<String, Tuple<String[], Object>> snapshot = new HashMap<>(16);
					Map<String, Tuple<String[], Object>> dynaSnapshot = new HashMap<>(16);
					kvSets.forEach(t -> snapshot.put(Joiner.on("|").join(t.k), t));
					dynaDelKvSets.forEach(t -> dynaSnapshot.put(Joiner.on("|").join(t.k), t));
					dynaSnapshot.entrySet().forEach(e -> snapshot.putIfAbsent(e.getKey(), e.getValue()));
					kvSets = new HashSet<>(snapshot.values());
				}
			} else {
				kvSets = dynaDelKvSets;
			}

			// 创建CellSet
			CellSet cellSets = new CellSet(dimKey, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			cellSets.setFromQuery(false);
			// The period check takes its entity from, in order: the removed entity tuple, the view
			// entity, or the entity on the rows and columns.
			if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
				if (entityTuple == null) {
					if (isViewEntity) {
						kvSets = filterByPeriod(modelId, pv_entityTuple, info, kvSets);
					} else {
						// 过滤环境关闭的数据
						kvSets = filterByPeriod(modelId, getTupleDim(rowTuples, colTuples, "Entity"), info, kvSets);
					}
				} else {
					// 过滤环境关闭的数据
					kvSets = filterByPeriod(modelId, entityTuple, info, kvSets);
				}
			}
			// 设置数据值
			for (Tuple<String[], Object> t : kvSets) {
				if (pv_currencyTuple != null) {
					if (pv_entityTuple != null && pv_processTuple != null) {
						// All three are fixed dimensions, so the key already matches dimKey.
						cellSets.set(t.k, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					} else if (pv_entityTuple == null && pv_processTuple == null) {
						// dest aliases t.k, so the related entity written here is also in the copy
						// that appendCurrencyMen makes.
						String[] dest = t.k;
						// 第一置换：过程关联主体；第二置换：主体+币种；第三置换：币种+默认过程；
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest[entity_index] = (String) s.access(dest[entity_index]);
						}
						// The currency is translated from the entity's id, the key's process and
						// the view currency, then appended; the process is then replaced by its
						// real process.
						String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), t.k[process_index],
								pv_currencyTuple.v, 0L, 0L).p2;
						dest = appendCurrencyMen(t.k, currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);

						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);

					} else if (pv_entityTuple == null) {
						String[] dest = t.k;
						// 关联过程
						if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
							dest[entity_index] = (String) s.access(dest[entity_index]);
						}
						String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), pv_processTuple.v,
								pv_currencyTuple.v, 0L, 0L).p2;
						// Here a null translated currency stops the save with a message asking for
						// a specific currency.
						if (currencyNumber == null) {
							throw new KDBizException(
									ResManager.loadKDString("无法解析币种，请选择具体币种。", "MDDataHandleService_1",
											"fi-bcm-report", new Object[0]));
						}
						dest = appendCurrencyMen(t.k, currencyNumber);
						// Currency is appended before process, which matches dimKey, since the
						// entity stays on the rows.
						dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));

						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					} else {
						// With the entity fixed by the view, the currency is translated from s's
						// main org; the entity is appended after the currency, mapped through s
						// when the key's process is a related process.
						String currencyNumber = (String) TransMemberUtil
								.transOrgAndCurbyOrgId(modelId, ((OrgRelaMembSupplier) s).get_mainOrgId(),
										t.k[process_index], pv_currencyTuple.v, 0L, 0L)
								.p2;
						String[] dest = appendCurrencyMen(t.k, currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest = appendMemb(dest, (String) ((IRelaMembSupplier) s).access(pv_entityTuple.v));
						} else {
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}
				} else if (pv_entityTuple != null && pv_processTuple != null) {
					// Currency comes from the key at currency_index and is replaced in a copy;
					// then the view entity, related or not, and the real view process are appended
					// in that order.
					String currencyNumber = (String) TransMemberUtil
							.transOrgAndCurbyOrgId(modelId, ((OrgRelaMembSupplier) s).get_mainOrgId(), pv_processTuple.v,
									t.k[currency_index], 0L, 0L)
							.p2;
					String[] dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
					if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
						dest = appendMemb(dest, (String) ((IRelaMembSupplier) s).access(pv_entityTuple.v));
					} else {
						dest = appendMemb(dest, pv_entityTuple.v);
					}
					dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					// 第一替换：过程关联主体；第二替换：主体+币种；第三替换：币种+主体；第四替换：币种+主体+默认过程；
				} else if (pv_entityTuple == null && pv_processTuple == null) {
					// As above, dest aliases t.k, so the related entity reaches the copy that
					// replaceCurrencyMen makes.
					String[] dest = t.k;
					if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
						dest[entity_index] = (String) s.access(dest[entity_index]);
					}
					String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId,
							MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), t.k[process_index],
							t.k[currency_index], 0L, 0L).p2;

					dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
					dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					// 第一个替换 （主体+币种+过程） 第二个替换 （主体+币种+默认过程）
				} else if (pv_entityTuple == null) {
					// Entity and currency come from the key, the process from the view; the
					// related-entity swap depends on the view process.
					String[] dest = t.k;
					if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
						dest[entity_index] = (String) s.access(dest[entity_index]);
					}
					String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId,
							MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), pv_processTuple.v,
							t.k[currency_index], 0L, 0L).p2;

					dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
					dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);

				} else {
					// 第一事主体主体（主体+币种+过程） 默认主体（默认主体+币种+主体）
					String currencyNumber = (String) TransMemberUtil
							.transOrgAndCurbyOrgId(modelId, ((OrgRelaMembSupplier) s).get_mainOrgId(), t.k[process_index],
									t.k[currency_index], 0L, 0L)
							.p2;
					String[] dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
					dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
					if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
						dest = appendMemb(dest, (String) ((IRelaMembSupplier) s).access(pv_entityTuple.v));
					} else {
						dest = appendMemb(dest, pv_entityTuple.v);
					}
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
				}
			}
			// 先存入文本类型数据
			collectAndSaveTXTData(info, cellSets, cubecatalog);
			vr.mergeVerifyResult(OlapServiceHelper.saveData(info, cellSets, cubecatalog));
		}

		// Deleted dynamic values are cleared only after every area is saved, since each area read
		// its own through getDelDynaValsByPos.
		if (needClearDynaDelVals) {
			sm.getAreaManager().clearDynaDelVals();
		}
		return vr;
	}

	/**
	 * 先存入文本类型数据
	 *
	 * @param info       保存命令行参数
	 * @param cellSets   保存的值
	 * @param cubeNumber 模型
	 */
	public static void collectAndSaveTXTData(SaveCommandInfo info, CellSet cellSets, String cubeNumber) {
		// Writes data recovery records for text cells. Each qualifying cell yields two records,
		// its own members and one with process EIRpt and audit trail EntityInput; older records
		// with the same member JSON are deleted first.
		Long modelId = MemberReader.findModelIdByNum(cubeNumber);
		// Nothing is written unless the model's isSaveConInput switch is on.
		if(!ConfigServiceHelper.getBoolParam(modelId, "isSaveConInput")){
			return;
		}
		try {
			//1.初始化需要用到的基础信息
			List<String> dims = info.getDimensions();
			List<FixedDimension> fixedDimensions = info.getFixedDimensions();
			// The model's dimension order, without Extends, fixes the key order of each record's
			// JSON, which is how old records are matched.
			List<String> seq_dims = DimensionServiceHelper.getAllDim(modelId);
			//2. 模型下的所有维度
			seq_dims.remove("Extends");
			Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
			//3.先按固定顺序放入各种数据类型维度的Number，再把自定义维度Number加入
			List<String> dimlist = new ArrayList<>();
			// Preset data-type dimensions come before user-defined ones, and this order decides
			// which dimension's data type wins in getDimCellDataType.
			dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
			dimlist.addAll(userDefines.keySet());
			Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);
			//4.创建一个单元格的各个维度的成员数据
			Map<String, String> cellDim = new HashMap<>(16);
			for (FixedDimension fixedDimension : fixedDimensions) {
				cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
			}
			List<DynamicObject> records = new ArrayList<>(16);
			String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
			//5.获取批量查询的数据
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);

			for (String measure : info.getMeasures()) {
				// A measure other than money ends the whole method before any record is written.
				if (!measure.equals(fMoney)) {
					return;
				}
				//6.解析CellSet，找到需要设置成对应Value的成员，并插入新的保存数据行
				Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMutableMetricEntries(fMoney);
				while (it.hasNext()) {
					kotlin.Pair<MembersKey, Object> entry = it.next();
					Object value = entry.getSecond();
					MembersKey key = entry.getFirst();
					for (int i = 0; i < dims.size(); i++) {
						cellDim.put(dims.get(i), key.get(i).toString());
					}
					DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache, cellDim, dimlist);
					//7.判断文本字段，不存新值为空
					if (DataTypeEnum.TXT == dimCellDataType) {
						IDNumberTreeNode node = MemberReader.findEntityMemberByNum(cubeNumber, cellDim.get(DimTypesEnum.ENTITY.getNumber()));
						//8.只有流程是ERAdj，或流程是RAdj且审计追溯为CWP时才需要保存数据恢复记录
						boolean isCWP = "ERAdj".equals(cellDim.get(DimTypesEnum.PROCESS.getNumber())) ||
								("RAdj".equals(cellDim.get(DimTypesEnum.PROCESS.getNumber()))
										&& "CWP".equals(cellDim.get(DimTypesEnum.AUDITTRIAL.getNumber())));
						// Only consolidated entities count, meaning non-leaf entity nodes, with
						// process ERAdj, or RAdj with audit trail CWP.
						if (!node.isLeaf()&&isCWP) {
							//9.插入一条保存记录，维度成员不变
							LinkedHashMap<String, String> linkMap = trans2LinkMap(cellDim, seq_dims);
							//保存批量查询条件
							String orgNum = linkMap.get(DimTypesEnum.ENTITY.getNumber());
							String sceneNum = linkMap.get(DimTypesEnum.SCENARIO.getNumber());
							String yearNum =  linkMap.get(DimTypesEnum.YEAR.getNumber());
							String periodNum = linkMap.get(DimTypesEnum.PERIOD.getNumber());
							String cyNum = linkMap.get(DimTypesEnum.CURRENCY.getNumber());
							scenes.add(sceneNum);
							orgs.add(orgNum);
							years.add(yearNum);
							periods.add(periodNum);
							cys.add(cyNum);
							// The JSON string is built inside this call, so the later change of
							// process and audit trail affects only the second record.
							DynamicObject record_cwp = buildDataRecordDy(cubeNumber, linkMap, value);
							//9.插入一条保存记录，流程为EIRpt，审计追溯为EntityInput
							linkMap.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
							linkMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
							DynamicObject record_input = buildDataRecordDy(cubeNumber, linkMap, value);
							records.add(record_cwp);
							records.add(record_input);
						}
					}
				}
			}

			//10.获取数据恢复表中已有的数据恢复记录
			DynamicObjectCollection doc = getDataRecoverRecords(cubeNumber, scenes, orgs, years, periods, cys);
			Map<String, DynamicObject> key2Dys = new HashMap<>(16);
			// Existing rows are indexed by their JSON, so a new record replaces an old one only
			// when every member in the ordered map matches.
			for (DynamicObject dy : doc) {
				key2Dys.put(dy.getString("json"), dy);
			}
			//11.记录已存在的需要删除的id
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : records) {
				if (key2Dys.containsKey(dy.getString("json"))) {
					delIds.add(key2Dys.get(dy.getString("json")).getLong("id"));
				}
			}

			records.removeIf(r -> StringUtils.isEmpty(r.getString("data")));
			//12.加入事物后先删除旧数据
			try (TXHandle tx = TX.required()) {
				try {
						DeleteServiceHelper.delete("bcm_datacoverrecord", new QFilter[]{new QFilter("id", "in", delIds)});
						//13.保存新建的数据
					SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
				} catch (Exception e) {
					log.error(e);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Returns id and json of recovery rows for the cube whose org, scene, year, period and
	 * currency each fall in the given sets; the sets are matched field by field, so rows may mix
	 * members of different cells, and callers match exact cells by json.
	 */
	public static DynamicObjectCollection getDataRecoverRecords(String cube, Set<String> scenes, Set<String> orgs, Set<String> years, Set<String> periods, Set<String> cys) {
		QFilter filter = new QFilter("cube", "=", cube);
		filter.and("org", "in", orgs);
		filter.and("scene", "in", scenes);
		filter.and("year", "in", years);
		filter.and("period", "in", periods);
		filter.and("currency", "in", cys);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datacoverrecord", "id,json", filter.toArray());
		return doc;
	}

	/**
	 * 将单元格各维度的成员数据，转化为有序的LinkedHashMap
	 *
	 * @param cellDim  单元格各维度的成员数据，(key:维度的number)
	 * @param seq_dims 模型下的所有维度
	 * @return 将单元格各维度的成员数据，转化为有序的LinkedHashMap
	 */
	public static LinkedHashMap<String, String> trans2LinkMap(Map<String, String> cellDim, List<String> seq_dims) {
		// Keys follow seq_dims order, and a dimension missing from cellDim is kept with a null
		// value, so one cell always yields the same key sequence.
		LinkedHashMap<String, String> linkMap = new LinkedHashMap<>(16);
		for (String seq_dim : seq_dims) {
			linkMap.put(seq_dim, cellDim.get(seq_dim));
		}
		return linkMap;
	}

	/**
	 * 生成一个 数据恢复表的 动态实体
	 *
	 * @param cubeNumber 模型
	 * @param cellDim    单元格各维度的成员数据(key:维度的number)
	 * @param value      单元格数据
	 * @return 数据恢复表的 动态实体
	 */
	private static DynamicObject buildDataRecordDy(String cubeNumber, Map<String, String> cellDim, Object value) {
		// Org, scene, year, period and currency are copied into their own fields for querying, and
		// the full ordered member map is stored as the json text.
		DynamicObject record = ORM.create().newDynamicObject("bcm_datacoverrecord");
		record.set("cube", cubeNumber);
		record.set("org", cellDim.get(DimTypesEnum.ENTITY.getNumber()));
		record.set("scene", cellDim.get(DimTypesEnum.SCENARIO.getNumber()));
		record.set("year", cellDim.get(DimTypesEnum.YEAR.getNumber()));
		record.set("period", cellDim.get(DimTypesEnum.PERIOD.getNumber()));
		record.set("currency", cellDim.get(DimTypesEnum.CURRENCY.getNumber()));
		record.set("json", JSONObject.toJSONString(cellDim));
		record.set("data", value);
		return record;
	}

	/**
	 * 为保存的模型所有维度，获取数据类型
	 *
	 * @param modelId    模型
	 * @param dimNumbers 模型维度Number
	 * @return 返回当前维度字段对应的数据类型
	 */
	private static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimNumbers) {
		// Merges every dimension's member data types into one map; a key found for several
		// dimensions keeps the value of the last one.
		Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
		for (String dimNum : dimNumbers) {
			Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(modelId,
					DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
			dataTypeCache.putAll(dataTypeMap);
		}
		return dataTypeCache;
	}

	/**
	 * 判断一个单元格的数据类型
	 * @param dataTypeCache 所有维度对应的数据类型
	 * @param cellDim 单元格各维度的成员数据
	 * @param dimlist 模型维度 == dataTypeCache
	 * @return 返回一个单元格的数据类型
	 */
	private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim, List<String> dimlist) {
		// Keys have the form dimension_member. Example: if Account_A1 maps to ENUMTP, the result
		// is the entry for Account_A1_item. The first dimension in dimlist with an entry decides,
		// and CURRENCY is returned when none has one.
		for (String dimNum : dimlist) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if (dataTypeEnum != null) {
				if (DataTypeEnum.ENUMTP == dataTypeEnum) {
					return dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum) + "_item");
				}
				return dataTypeEnum;
			}
		}
		return DataTypeEnum.CURRENCY;
	}

	/**
	 * Page members override view members; true only when both process and audit trail are found
	 * and they are ERAdj and CWP. A missing one gives false.
	 */
	private static boolean isCWP(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
		String bpNum = "";
		String atNum = "";
		for (Tuple<String, String> viewTuple : viewTuples) {
			if (DimTypesEnum.PROCESS.getNumber().equals(viewTuple.k)) {
				bpNum = viewTuple.v;
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(viewTuple.k)) {
				atNum = viewTuple.v;
			}
		}
		for (Tuple<String, String> pageTuple : pageTuples) {
			if (DimTypesEnum.PROCESS.getNumber().equals(pageTuple.k)) {
				bpNum = pageTuple.v;
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(pageTuple.k)) {
				atNum = pageTuple.v;
			}
		}
		boolean isBPAT_IN_RC = StringUtils.isEmpty(bpNum) || StringUtils.isEmpty(atNum);
		boolean isCWP = "CWP".equals(atNum) && "ERAdj".equals(bpNum);
		if (isBPAT_IN_RC) {
			isCWP = false;
		}
		return isCWP;
	}

	/**
	 * Changes the lists it is given; the CM043 flag is cached per cube in the thread cache under
	 * the cube number plus the config number.
	 */
	public static boolean moveMC2RCFromPV(String cubecatalog, List<Tuple<String, String>> viewTuples,
			List<Tuple<String, String>> pageTuples) {
		boolean isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(),
				() -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		boolean isMoveMC = false;
		if (isOpen) {
			isMoveMC = isMoveMC || viewTuples.removeIf(f -> DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
			isMoveMC = isMoveMC || pageTuples.removeIf(f -> DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
		}
		return isMoveMC;
	}

	/**
	 * The association table is cached per thread under one fixed key, so the first call in a
	 * thread loads it and later calls reuse it.
	 */
	public static Table<String, String, String> getAssoMembs( String cubecatalog) {
		Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel",
				() -> AssoStorageMemUtil.getAllAssoMembers(cubecatalog));
		return assoMembs;
	}

	public static VerifyResult saveDimensionDatas(SpreadManager sm, List<kd.fi.bcm.business.sql.Row> rows, List<String> floatnumbers,
			Map<Integer, List<IDimMember>> fixmemset, String modelNumber, IRelaMembSupplier<String, String> orgRelaMembSupplier, boolean needClearDynaDelVals) {
		// Empty rows return null and save nothing.
		if (rows.size() <= 0) {
			return null;
		}

		List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());

		SaveCommandInfo info = new SaveCommandInfo();
		addFiexdDimension(info, viewTuples);
		addFiexdDimension(info, pageTuples);
		List<FixedDimension> itFixe = info.getFixedDimensions();

		int index = -1;
		for (int i = 0; i < itFixe.size(); i++) {
			FixedDimension fixe = itFixe.get(i);
			if (!"Currency".equals(fixe.getName())) {
				continue;
			}

			// 第一置换，三个维度成员（币种维度、组织维度、流程维度）
			String currencyNumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelNumber,
					((OrgRelaMembSupplier) orgRelaMembSupplier).get_mainOrgId(),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PROCESS), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY),
					0L, 0L).p2;
			if (StringUtils.isBlank(currencyNumber)) {
				throw new RuntimeException("real Currency dimension is null");
			}

			info.addfixedDimension(new String[] { fixe.getName(), currencyNumber });
			index = i;
			break;
		}
		if (index != -1) {
			info.getFixedDimensions().remove(index);
		}
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

		Set<String> dimKeys = new HashSet<>(floatnumbers);
		info.setDimensions(new ArrayList<String>(dimKeys));

		for (IDimMember iDimMember : fixmemset.get(0)) {
			info.addDimensions(new String[] { ((IDimension) iDimMember.getDimension()).getNumber() });
			dimKeys.add(((IDimension) iDimMember.getDimension()).getNumber());
		}
		String[] dimKey = new String[dimKeys.size()];
		dimKeys.toArray(dimKey);
		VerifyResult vr = new VerifyResult();
		CellSet cellSets = new CellSet(dimKey, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSets.setFromQuery(false);
		for (kd.fi.bcm.business.sql.Row row : rows) {
			String[] dest = new String[dimKey.length];
			for (int i = 0; i < dimKey.length; i++) {
				dest[i] = row.getString(dimKey[i]);
			}
			cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
		}
		vr.mergeVerifyResult(OlapServiceHelper.saveData(info, cellSets, modelNumber));
		if (needClearDynaDelVals) {
			sm.getAreaManager().clearDynaDelVals();
		}
		return vr;
	}



	/**
	 * Maps EIRpt, ERAdj and ERpt to IRpt, RAdj and Rpt for dealSaveProcess.
	 */
	public final static Map<String, String> processMap = new HashMap<>(16);

	public static final List<String> ct_process = new ArrayList<String>(16);
	// EIRpt, ERAdj, ERpt
	static {
		processMap.put("EIRpt", "IRpt");
		processMap.put("ERAdj", "RAdj");
		processMap.put("ERpt", "Rpt");
		ct_process.add("CT");
		ct_process.add("CSTE");
		ct_process.add("SRPT");
		ct_process.add("ADJT");
		ct_process.add("SADJ");
		ct_process.add("SCADJ");
		ct_process.add("SCCADJ");
		ct_process.add("DADJ");

		ct_process.add("EJET");
		ct_process.add("SEJE");
		ct_process.add("DEJE");
	}

	// 针对保存的过程处理
	public static String dealSaveProcess(String dimNumber, String memNumber) {
		// Example: ("Process", "ERAdj") gives "RAdj"; other dimensions, or process members not in
		// processMap, come back unchanged.
		if (dimNumber.equals(DimTypesEnum.PROCESS.getNumber()) && processMap.containsKey(memNumber)) {
			return processMap.get(memNumber);
		}
		return memNumber;
	}

	/**
	 * Value pair whose equality and hash use both fields through commons-lang builders, so it can
	 * key hash collections; the private constructor means only code in this class creates one.
	 */
	static class Pair<W, O> implements Serializable {

		private static final long serialVersionUID = 1L;

		private Pair(W p1, O p2) {
			this.p1 = p1;
			this.p2 = p2;
		}

		private W p1;

		private O p2;

		public String toString() {
			return ToStringHelper.reflectionToString(this);
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(p1).append(p2).toHashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Pair)) {
				return false;
			}
			Pair p = (Pair) o;
			return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).isEquals();
		}

	}

	// 过滤出当前数据库存在的数据
	private static void checkMemberExit(Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry,
			List<String> dimKeySet, Set<Tuple<String[], Object>> dynaDelKvSets, String cubecatalog) {
		// A null set is left as it is. Example: floated Account at index 0, deleted keys [A1, X]
		// and [A2, Y]; if the check returns {A2}, [A2, Y] is removed from the caller's set.
		if (dynaDelKvSets == null) {
			return;
		}
		Map<Integer, String> indexmap = new HashMap<>(16);
		// Only floated inner lines of the area's base points are checked, with each position taken
		// from dimKeySet.
		for (BasePointInfo bp : entry.getKey().getBasePoints()) {
			for (BasePointInnerLineInfo bin : bp.getBasePointInnerLineInfo()) {
				if (bin.isFloated()) {
					int index = dimKeySet.indexOf(bin.getDimension().getNumber());
					indexmap.put(index, bin.getDimension().getNumber());
				}
			}
		}
		HashMultimap multimap = HashMultimap.create();
		// Members are grouped by key position, so each floated dimension needs one batch check.
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				multimap.put(i, tt.k[i]);
			}
		}
		Map<Integer, List<String>> unExit = new HashMap<>(indexmap.size());
		for (Entry<Integer, String> tempEntry : indexmap.entrySet()) {
			int index = tempEntry.getKey();
			Set<String> un = OlapServiceHelper.batCheckMemberIsExistOlap(tempEntry.getValue(),
					(String[]) multimap.get(index).toArray(new String[0]), cubecatalog);
			String[] unString = un.toArray(new String[un.size()]);
			unExit.put(index, Arrays.asList(unString));
		}
		Set<Tuple<String[], Object>> dels = new HashSet<>(16);
		// A key is dropped as soon as one of its floated members is in the check result.
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				boolean del = unExit.get(i).contains(tt.k[i]);
				if (del) {
					dels.add(tt);
					break;
				}
			}

		}
		dynaDelKvSets.removeAll(dels);
	}

	/**
	 * Returns a new array one longer with orgMember last; src is not changed.
	 */
	private static String[] appendMemb(String[] src, String orgMember) {
		String[] dest = new String[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length - 1] = orgMember;
		return dest;
	}

	/**
	 * Same as appendMemb; used where the appended member is the currency.
	 */
	private static String[] appendCurrencyMen(String[] src, String currency) {
		String[] dest = new String[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length - 1] = currency;
		return dest;
	}

	/**
	 * Copies src and sets currency at currency_index; src keeps its old member, which callers
	 * still read afterwards.
	 */
	private static String[] replaceCurrencyMen(String[] src, int currency_index, String currency) {
		String[] dest = new String[src.length];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[currency_index] = currency;
		return dest;
	}

	// 从行列中获取指定维度的索引
	private static int getDimIndexOnRowColDim(List<String> crossKeys, DimTypesEnum dimType) {
		// Returns the first position of dimType's number in crossKeys, or -1 when absent.
		int size = crossKeys.size();
		for (int i = 0; i < size; i++) {
			if (crossKeys.get(i).equals(dimType.getNumber())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds each tuple as a fixed dimension in list order, keeping duplicates.
	 */
	private static void addFiexdDimension(SaveCommandInfo info, List<Tuple<String, String>> tuples) {
		for (Tuple<String, String> t : tuples) {
			info.addfixedDimension(new String[] { t.k, t.v });
		}
	}

	// 从视图和页面维度中找到指定的维度，如币种维度，流程维度，主体维度
	public static Tuple<String, String> getTupleDim(List<Tuple<String, String>> viewTuples,
			List<Tuple<String, String>> pageTuples, String type) {
		// Searches the view from its end, then the page from its end, so the last view entry wins
		// over any page entry; returns null when neither has the dimension.
		int i = viewTuples.size() - 1;
		Tuple<String, String> Tuple1 = null;
		for (; i >= 0; i--) {
			if (viewTuples.get(i).k.equals(type)) {
				Tuple1 = viewTuples.get(i);
				break;
			}
		}
		if (Tuple1 == null) {
			for (int j = pageTuples.size() - 1; j >= 0; j--) {
				if (pageTuples.get(j).k.equals(type)) {
					Tuple1 = pageTuples.get(j);
					break;
				}
			}
			return Tuple1;
		}
		return Tuple1;

	}

	// 剔除固定维度， 如币种， 过程维度，主体维度。
	private static Tuple<String, String> rejectDim(List<Tuple<String, String>> viewTuples,
			List<Tuple<String, String>> pageTuples, String dimType) {
		// Like getTupleDim, but removes the found tuple from its list; only one occurrence is
		// removed.
		Tuple<String, String> tuple = null;
		// 首先在视图PV中删除需要的成员，从后往前遍历
		for (int i = viewTuples.size() - 1; i >= 0; i--) {
			if (viewTuples.get(i).k.equals(dimType)) {
				tuple = viewTuples.remove(i);
				break;
			}
		}
		if (tuple == null) {
			for (int i = pageTuples.size() - 1; i >= 0; i--) {
				if (pageTuples.get(i).k.equals(dimType)) {
					tuple = pageTuples.remove(i);
					break;
				}
			}
			return tuple;
		}
		return tuple;
	}

	// 四色标签(列->主体，流程, 过滤模块->币种。 币种，行->过程)
	private static boolean isRemoveCurr(Domain viewPointDomain, Domain pageDomain) {
		// Example: currency and entity in the view, process on the rows: true, because process is
		// missing from the view.
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		return isViewCurrency && (!isViewEntity || !isViewProcess);
	}

	// 四色标签(过滤模块->币种，行->主体，列->流程）
	private static boolean isRemoveEntity(Domain viewPointDomain, Domain pageDomain) {
		// Same rule as isRemoveCurr: true when the entity is in the view or page and currency or
		// process is not.
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		return isViewEntity && (!isViewCurrency || !isViewProcess);
	}

	// 四色标签(过滤模块->币种，列->流程，行->主体）
	private static boolean isRemoveProcess(Domain viewPointDomain, Domain pageDomain) {
		// True when the process is in the view or page and entity or currency is not.
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		return isViewProcess && (!isViewEntity || !isViewCurrency);
	}

	// 是否声明源维度包含当前维度
	public static boolean isViewDim(Domain viewPointDomain, Domain pageDomain, String dimType) {
		// True when any member of either domain belongs to the dimension with number dimType.
		return viewPointDomain.getAllMembers().stream().anyMatch(e -> e.getDimension().getNumber().equals(dimType))
				|| pageDomain.getAllMembers().stream().anyMatch(e -> e.getDimension().getNumber().equals(dimType));
	}


	// ------------------------------------------获取单元格数据
	public static Map<String, Map<String, Object>> query(SpreadManager sm, PositionInfo pos, String cube,
			IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
		// Returns one result map per area range, mapping cell keys to values; with pos set, only
		// the area with the same original range is queried. A sheet without areas gives an empty
		// map.
		if (sm.getAreaManager().getPositionSize() <= 0) {
			return new HashMap<String, Map<String, Object>>(0);
		}
		List<Tuple<String, String>> rowTuples = null;
		List<Tuple<String, String>> colTuples = null;

		// 源常量 1， 过滤常量1， 源常量2，过滤常量2
		ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = sm.getFilter().getPageDomain();
		// The page entity member is rewritten from the main org before filters are built from the
		// page domain.
		checkPageOrg(cube, (OrgRelaMembSupplier) orgSupplier, pageDomain);

		String[] measureKeys = new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() };
		// A sheet flagged "issource" reads the source field instead of money.
		if (sm.getBook().getSheet(0).getUserObject().containsKey("issource")) {
			measureKeys = new String[] { FacTabFieldDefEnum.FIELD_SOURCE.getField() };
		}

		// True when Period is a view or page dimension; buildQueryFilter passes its negation to
		// getNumberForDCTrain.
		boolean periodIsPY = viewPointDomain.getDimensions().stream().anyMatch(v -> PresetConstant.PERIOD_DIM.equals(v.getNumber())) || pageDomain.getDimensions().stream().anyMatch(p -> PresetConstant.PERIOD_DIM.equals(p.getNumber()));

		Map<String, Map<String, Object>> allSets = new HashMap<>(16);
		List<Map<String, Set<String>>> colDimMemList = getColDimMemList(sm);

		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			if (pos != null && !e.getKey().getOriginalAreaRange().equals(pos.getOriginalAreaRange())) {
				continue;
			}
			rowTuples = genTuples(sm.getAreaManager().getRowDimDoman(e.getKey()));
			colTuples = genTuples(sm.getAreaManager().getColDimDomain(e.getKey()));
			if (rowTuples.size() == 0 || colTuples.size() == 0) {

				continue;
			}
			List<String> selectDimKey = genDimKeySet(rowTuples, colTuples);
			SelectCommandInfo queryInfo = new SelectCommandInfo();

			queryInfo.addDims(selectDimKey.toArray(new String[0]));
			queryInfo.addMeasures(measureKeys);
			buildQueryFilter(viewPointDomain, queryInfo, sm, periodIsPY);
			buildQueryFilter(pageDomain, queryInfo, sm, periodIsPY);
			buildQueryFilter(e.getValue().k, queryInfo, sm, periodIsPY);

			// Column members are used as filters only when no stored column member list exists;
			// otherwise each stored map supplies the column filters in turn.
			if (colDimMemList.isEmpty()) {
				buildQueryFilter(e.getValue().v, queryInfo, sm, periodIsPY);
				ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
			}
			if (periodSupplier != null) {
				// An area whose period filter becomes empty is not queried at all.
				boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
				if (isPeriodEmpty) {
					continue;
				}
			}

			if (!colDimMemList.isEmpty()) {
				// The same queryInfo is rewritten for each map; a map whose period filter empties
				// is skipped, and results for one area are merged, with later keys overwriting
				// earlier ones.
				for (Map<String, Set<String>> colDimMem : colDimMemList) {
					replaceColDimMem(colDimMem, queryInfo);
					ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
					if (periodSupplier != null) {
						boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
						if (isPeriodEmpty) {
							continue;
						}
					}
					Map<String, Object> queryData = DCQueryHelper.queryData(queryInfo, cube,
							((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), periodSupplier);
					if (allSets.get(e.getKey().getAreaRange()) == null) {
						allSets.put(e.getKey().getAreaRange(), queryData);
					} else {
						allSets.get(e.getKey().getAreaRange()).putAll(queryData);
					}
				}

			} else {
				// Without stored column lists, one query per area sets the area's result map.
				allSets.put(e.getKey().getAreaRange(), DCQueryHelper.queryData(queryInfo, cube,
						((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), periodSupplier));
			}
		}
		return allSets;
	}

	/**
	 * If no existing filter has a name in map, every map entry is added as a new filter; otherwise
	 * only existing filters named in map get their values replaced, an empty set clears them, and
	 * other map keys are ignored.
	 */
	public static void replaceColDimMem(Map<String, Set<String>> map, SelectCommandInfo queryInfo) {
		if (!queryInfo.getFilter().stream().anyMatch(dimensionFilterItem -> map.containsKey(dimensionFilterItem.getName()))) {
			map.forEach((k, v) -> queryInfo.addFilter(k, v.toArray(new String[0])));
		} else {
			queryInfo.getFilter().forEach(dimensionFilterItem -> {
				String dimNum = dimensionFilterItem.getName();
				Set<String> memberSet = map.get(dimNum);
				if (memberSet != null) {
					List<String> values = dimensionFilterItem.getValues();
					values.clear();
					if (!memberSet.isEmpty()) {
						values.addAll(memberSet);
					}
				}
			});
		}
	}

	/**
	 * Reads the serialized list from the first sheet's "colDimMemListforolap" user object; without
	 * it the list is empty.
	 */
	public static List<Map<String, Set<String>>> getColDimMemList(SpreadManager sm) {
		List<Map<String, Set<String>>> colDimMemList = new ArrayList<>(16);
		Object object = sm.getBook().getSheet(0).getUserObject("colDimMemListforolap");
		if (Objects.nonNull(object)) {
			colDimMemList = (List<Map<String, Set<String>>>) ObjectSerialUtil.deSerializedBytes(object.toString());
		}
		return colDimMemList;
	}

	/**
	 * Only when the cube's isOnlyShowBefCurPeriod setting and the sheet flag are both on, periods
	 * after the supplier's "CurrentPeriod" are removed from the Period filter in place; returns
	 * true when that filter is left empty.
	 */
	private static boolean removePeriod(final SpreadManager spreadManager, String cube, final SelectCommandInfo queryInfo, final IRelaMembSupplier<String, String> s) {
		AtomicBoolean isEmpty = new AtomicBoolean(false);
		if (ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")) {
			boolean isOnlyShowBefCurPeriod = spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD) == null ? false : (boolean) spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD);
			if (isOnlyShowBefCurPeriod) {
				queryInfo.getFilter().forEach(f -> {
					if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
						f.getValues().removeAll(PeriodUtils.getAfterPeriod(cube, (String) s.access("CurrentPeriod")));
						if (f.getValues().isEmpty()) {
							isEmpty.set(true);
						}
					}
				});
			}
		}
		return isEmpty.get();
	}

	/**
	 * Sets the first page entity member's parent_son number from the main org, for example P1_E1,
	 * or only E1 when the org has no parent.
	 */
	private static void checkPageOrg(String cube, OrgRelaMembSupplier orgSupplier, PageDimDomain pageDomain) {
		pageDomain.getDimensions().forEach(p -> {
			if (DimTypesEnum.ENTITY.getNumber().equals(p.getNumber())) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(cube, orgSupplier.get_mainOrgId());
				((DimMember) p.getMembers().get(0)).setPar_SonNum(
						orgNode.getParent() != null ? orgNode.getParent().getNumber() + "_" + orgNode.getNumber()
								: orgNode.getNumber());
			}
		});

	}

	/**
	 *
	 * @param sm
	 *            部件数据
	 * @param rangeModel
	 * 			  只更新的部分坐标
	 * @param allCellSets
	 *            查询的数据结果
	 * @param s
	 *            维度组织关系映射
	 */
	public static Table<Integer, Integer, Object> updateCellValues(SpreadManager sm, RangeModel rangeModel,
			Map<String, Map<String, Object>> allCellSets, IRelaMembSupplier<String, String> s) {
		// Delegates with packdata false, so values are written straight into the cells.
		return updateCellValues(sm, rangeModel, allCellSets, s, false);
	}

	/**
	 * Writes results into data cells not blocked by canUpdate, or with packdata collects the
	 * non-null ones into a row-by-column table that is returned. Cell keys come from
	 * FillDataUtils.combineKeyForDC.
	 */
	public static Table<Integer, Integer, Object> updateCellValues(final SpreadManager sm, RangeModel rangeModel,
			final Map<String, Map<String, Object>> allCellSets,
			final IRelaMembSupplier<String, String> s, boolean packdata) {
		Table<Integer, Integer, Object> table = HashBasedTable.create();
		Sheet sheet = sm.getBook().getSheet(0);
		// 更新区域范围
		if (rangeModel != null) {

			// With a range, each area's result map is applied over the whole range in turn; in
			// cell mode a missing key sets null, so the last map iterated decides each cell.
			for (Entry<String, Map<String, Object>> entry : allCellSets.entrySet()) {

				sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(),
						rangeModel.getX_end(), (cell) -> {
							if (cell.isMdDataDomain() && canUpdate(cell)) {
								Object value = entry.getValue().get(FillDataUtils.combineKeyForDC(cell));
								if (packdata) {
									if (value != null) {
										table.put(cell.getRow(), cell.getCol(), value);
									}
								} else {
									cell.setValue(value);
								}

							}
						});
			}
		} else {
			for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
				String area = ps.getAreaRange();
				RangeModel rm = new RangeModel(area);
				Map<String, Object> cellSets = allCellSets.get(area);
				// Without a range, each area gets only its own result map, and areas without
				// results are left unchanged.
				if (cellSets == null) {
					continue;
				}
				// 每个浮动行，或者只是行
				sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), (cell) -> {
					if (cell.isMdDataDomain() && canUpdate(cell)) {
						Object value = cellSets.get(FillDataUtils.combineKeyForDC(cell));
						if (packdata) {
							if (value != null) {
								table.put(cell.getRow(), cell.getCol(), value);
							}
						} else {
							cell.setValue(value);
						}
					}
				});
			}
		}

		return table;
	}

	private static boolean canUpdate(Cell cell) {
		// Cells whose "notupdata" or "csv" user object is Boolean.TRUE keep their value.
		if (cell.getUserObject("notupdata") != null
				&& cell.getUserObject("notupdata").equals(Boolean.TRUE)) {
			return false;
		}
		if (cell.getUserObject("csv") != null
				&& cell.getUserObject("csv").equals(Boolean.TRUE)) {
			return false;
		}
		return true;
	}

	// 返回区域内所有的相对指定的区域
	public static PairList<Point, Point> parserFixPositionOfDynaArea(PositionInfo p) {

		// For a floating area, returns the fixed ranges between consecutive dynamic ranges and
		// after the last one, up to the area end; a non-floating area gives an empty list.
		PairList<Point, Point> list = new PairList<>();

		if (!p.isFloatPosition()) {
			return list;
		}
		BasePointInfo[] bps = p.getBasePoints().toArray(new BasePointInfo[0]);

		RangeModel area = SpreadAreaUtil.getRangModel(p.getAreaRange());
		// The direction of the first base point is used for every gap.
		boolean isDirectHoriz = bps[0].isDirectHoriz();
		RangeModel first = SpreadAreaUtil.getRangModel(bps[0].getDynaRange());
		RangeModel sec = null;
		for (int i = 0; i < bps.length - 1; i++) {
			sec = SpreadAreaUtil.getRangModel(bps[i + 1].getDynaRange());
			calcAreaPoistion(first.getEndPoint(), sec.getStartPoint(), isDirectHoriz, area, list, false);
			first = sec;
		}

		// With a single base point the loop never runs, so the last gap starts after that point's
		// range.
		if (sec == null) {
			sec = SpreadAreaUtil.getRangModel(bps[bps.length - 1].getDynaRange());
		}
		calcAreaPoistion(sec.getEndPoint(), area.getEndPoint(), isDirectHoriz, area, list, true);

		return list;
	}

	private static void calcAreaPoistion(Point first, Point sec, boolean isDirectHoriz, RangeModel area,
			PairList<Point, Point> list, boolean isLastArea) {
		// Example, vertical: a dynamic range ending at row 5 and the next starting at row 9 give
		// rows 6 to 8 across the area's columns; the last gap, after row 10 with the area ending
		// at row 20, gives rows 11 to 20, since the end counts only there.
		int fromCol = isDirectHoriz ? (first.x + 1) : area.getX_start();
		int fromRow = isDirectHoriz ? area.getY_start() : (first.y + 1);
		int endCol = isDirectHoriz ? (isLastArea ? sec.x : sec.x - 1) : area.getX_end();
		int endRow = isDirectHoriz ? area.getY_end() : (isLastArea ? sec.y : sec.y - 1);
		list.addPair(new Point(fromCol, fromRow), new Point(endCol, endRow));
	}

	/**
	 * Adds one filter per domain dimension; $Cur is replaced by that dimension's member in the
	 * filter domain, or dropped if it has none, and temp or null members are skipped.
	 */
	private static void buildQueryFilter(final Domain domain, final SelectCommandInfo queryInfo,
			final SpreadManager sm, boolean periodIsPy) {
		Set<String> memberSets = new HashSet<>();
		Map<String, IDimMember> dim2FilterMembs = new HashMap<>(16);
		if (sm.getFilter().getFilterDomain() != null) {
			for (final IDimension dimension : sm.getFilter().getFilterDomain().getDimensions()) {
				for (final IDimMember member : dimension.getMembers()) {
					// If the filter domain holds several members for a dimension, the last one is
					// kept.
					dim2FilterMembs.put(dimension.getNumber(), member);
				}
			}
		}
		for (IDimension d : domain.getDimensions()) {
			memberSets.clear();
			if (dim2FilterMembs.get(d.getNumber()) != null) {
				for (IDimMember m : d.getMembers()) {
					if (m == null || m.isTemp()) {
						continue;
					} else if (!"$Cur".equals(m.getNumber())) {
						continue;
					}
					memberSets.add(
							FillDataUtils.getNumberForDCTrain(dim2FilterMembs.get(d.getNumber()), !periodIsPy));
				}
			}
			for (IDimMember m : d.getMembers()) {
				if (m == null || m.isTemp()) {
					continue;
				}

				if (("$Cur").equals(m.getNumber())) {
					continue;
				}
				memberSets.add(FillDataUtils.getNumberForDCTrain(m, !periodIsPy));
			}
			// A dimension with no remaining members adds no filter, so the query is not limited on
			// it.
			if (!memberSets.isEmpty()) {
				queryInfo.addFilter(d.getNumber(), memberSets.toArray(new String[0]));
			}
		}
	}

	/**
	 * Collects changed data cells per area as member key plus value. When CM043 is on or the cell
	 * has a react member, the key is built from the cell's members with redirection and MyCompany
	 * handling; otherwise it is the cell's save format.
	 */
	private static HashMultimap<PositionInfo, Tuple<String[], Object>> genCellSetParams(SpreadManager sm,
			String cubecatalog, boolean canRedict) {
		HashMultimap<PositionInfo, Tuple<String[], Object>> setSets = HashMultimap.create();
		Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
		// Holds the current entity number; it starts from the filter's entity, and when the entity
		// is not in the common filter each cell's entity member overwrites it before the MyCompany
		// rules read it.
		Recorder<String> orgNum = new Recorder<>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
		String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
		boolean isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(),
				() -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		sm.getAreaManager().getPostionInfoSet().forEach((p) -> {
			String[] range = p.getAreaRange().split(":");
			Point start = ExcelUtils.pos2Point(range[0]);
			Point end = ExcelUtils.pos2Point(range[1]);
			List<RangeModel> rangeModels = p.getFloatDataArea();
			getMCConvertNum(p.getMyCompanyAutoConvent(), cubecatalog);
			// 遍历每个数据
			sm.getBook().getSheet(0).iteratorRangeCells(start.y, end.y, start.x, end.x, (cell) -> {
				// Only changed data cells that may be cleared are collected; a cell with any temp
				// member is skipped.
				if ((cell.isMdDataDomain()) && cell.isChangeVal() && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
					boolean hasTempMember = false;
					if (cell.getMemberFromUserObject() != null) {
						hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
					}
					if (hasTempMember) {
						return;
					}
					if (cell.hasReactMember() || isOpen) {
						List<String> arrs = new ArrayList<>();
						int mcIndex = -1;
						if (cell.getMemberFromUserObject() != null) {
							for (IDimMember m : cell.getMemberFromUserObject()) {
								if (DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber())) {
									// Position of the MyCompany member within the key, kept so a
									// later rule can replace it.
									mcIndex = arrs.size();
								}
								if (!isOrgInPV && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
									orgNum.setRecord(m.getNumber());
								}

								if (canRedict) {
									// MyCompany members are never redirected here, and an empty
									// association value leaves the member as it is.
									if (!DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber())
											&& assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
											&& StringUtils.isNotEmpty(
													assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
										arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
									} else {
										arrs.add(m.getNumber());
									}
								} else {
									arrs.add(m.getNumber());
								}
							}

						}

						if (isOpen) {
							// In a floating area with MyCompany in the view or page, the key gets
							// MCNone, the current entity or the MyCompany member, by the base
							// point's conversion.
							if (PositionInfo.isInArea(rangeModels, cell)) {
								if (isMCInPV) {
									if ("MyCompany".equals(mcNum)) {

										BasePointInfo basePoint = p.getBasePoint(cell);
										String bpCovertNum = getMCConvertNum(basePoint.getMyCompanyAutoConvent(p),
												cubecatalog);

										if ("MCNone".equals(bpCovertNum)) {
											arrs.add(bpCovertNum);
										} else if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(bpCovertNum)) {
											arrs.add(orgNum.getRecord());
										} else {
											arrs.add(mcNum);
										}
									} else {
										arrs.add(mcNum);
									}
								} else {
									BasePointInfo basePoint = p.getBasePoint(cell);
									if (basePoint != null) {
										BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo()
												.stream()
												.filter(l -> "MyCompany".equals(l.getDimension().getNumber()))
												.findFirst().orElse(null);
										// With MyCompany on the rows, a floated hidden MyCompany
										// line taken from Entity replaces the key's MyCompany
										// member with the current entity.
										if (mcIndex != -1 && mcLine != null && mcLine.isFloated() && mcLine.isIshide()
												&& "Entity".equals(mcLine.getNumberfrom())) {
											arrs.set(mcIndex, orgNum.getRecord());
										}
									}

								}
							} else {
								if (isMCInPV) {
									if ("MyCompany".equals(mcNum)) {
										// Outside floating areas, the MyCompany to MyCompany
										// association decides: related entity gives the current
										// entity, current keeps MyCompany, another value replaces
										// it, and no value keeps the member.
										String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
										if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimCovertNum)) {
											arrs.add(orgNum.getRecord());
										} else if (SystemVarsEnum.CURRENT.getNumber().equals(dimCovertNum)) {
											arrs.add(mcNum);
										} else {
											arrs.add(dimCovertNum == null ? mcNum : dimCovertNum);
										}
									} else {
										arrs.add(mcNum);
									}

								} else {
									if (mcIndex != -1
											&& "MyCompany".equals(arrs.get(mcIndex))) {
										String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
										if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimCovertNum)) {
											arrs.set(mcIndex, orgNum.getRecord());
										} else if (!SystemVarsEnum.CURRENT.getNumber().equals(dimCovertNum) && (dimCovertNum != null)) {
											arrs.set(mcIndex, dimCovertNum);
										}
									}
								}
							}
						}
						setSets.put(p, Tuple.newOne(arrs.toArray(new String[0]), cell.getValue()));
					} else {
						setSets.put(p, Tuple.newOne(cell.toSaveFormat(), cell.getValue()));
					}
				}

			});
		});

		return setSets;

	}

	/**
	 * 返回维度字符串集合
	 */
	public static List<String> genDimKeySet(final List<Tuple<String, String>>... lists) {
		// Order of first occurrence across the lists in argument order, without duplicates.
		// Example: [Account, Entity] and [Entity, Period] give [Account, Entity, Period].
		List<String> keySets = new ArrayList<>(10);
		Set<String> repeatCheck = new HashSet<>(16);
		for (final List<Tuple<String, String>> l : lists) {
			for (final Tuple<String, String> t : l) {
				if (repeatCheck.add(t.k)) {
					keySets.add(t.k);
				}
			}
		}
		return keySets;
	}

	/**
	 * 将域对象转换为维度Number和成员Number元组组
	 */
	public static List<Tuple<String, String>> genTuples(final Domain domain) {
		// A null domain gives an empty list, and null members are skipped.
		List<Tuple<String, String>> tuples = new ArrayList<>(10);
		if (domain == null) {
			return tuples;
		}
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null) {
				tuples.add(Tuple.newOne(m.getDimension().getNumber(), m.getNumber()));
			}
		}
		return tuples;
	}

	/**
	 * MCNONE gives "MCNone", ECUR gives "$ECur", and otherwise the MyCompany to MyCompany
	 * association, with current turned into an empty string; it is null when there is no
	 * association, and any exception is logged and gives an empty string.
	 */
	public static String getMCConvertNum(PositionInfo.MyCompanyAutoConvent autoConvent, String cubecatalog) {
		try {
			if (autoConvent == PositionInfo.MyCompanyAutoConvent.MCNONE) {
				return "MCNone";
			}
			if (autoConvent == PositionInfo.MyCompanyAutoConvent.ECUR) {
				return "$ECur";
			}
			Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);

			String covertNum = assoMembs.get("MyCompany", "MyCompany");
			if (SystemVarsEnum.CURRENT.getNumber().equals(covertNum)) {
				covertNum = "";
			}
			return covertNum;
		} catch (Exception e) {
			log.error(e);
			return "";
		}
	}
}
