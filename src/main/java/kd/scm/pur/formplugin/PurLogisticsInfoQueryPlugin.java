/*
 * Loads bills of the three keys from getEntityKeys into the page's entry grid, for a date range
 * and any filters the base class builds, and shows a carrier's logistics trace when a grid row is
 * clicked. Each entity is queried with a shared filter set of ids passed by the caller, status "C"
 * and the orgs the user may access, plus its own filters. For orders, linked out-stock bills are
 * found through the BOTP tracker and added. The page cache key "isclickquery" decides whether
 * opening the page runs a query for the last month on its own.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;

public final class PurLogisticsInfoQueryPlugin extends PurGenericLogisticsInfoQueryPlugin implements RowClickEventListener {
	private static Log log = LogFactory.getLog(PurLogisticsInfoQueryPlugin.class);

	@Override
	public String[] getEntityKeys() {
		// The loop in allotClickDynamicData queries the keys in this order, and only "scp_order"
		// triggers the extra linked out-stock lookup.
		String[] entityKeys = {"scp_order","scp_saloutstock","scp_receive"};
		return entityKeys;
	}

	@Override
	protected void allotClickDynamicData() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Filters map a field to an operator-to-value map, e.g. "billstatus" to {"=": "C"}, and
		// these entries are reused for every entity key.
		Map<String,Map<String,Object>> commonFilterMap = new HashMap(4);
		Map<String, Object> param = parameter.getCustomParams();
		// Ids come from the caller's custom params and are parsed through toString, so "123" and
		// 123 both become 123L; this id limit then applies to all three entity queries.
		if(null != param.get("pkidcoll")) {
			List pks = (List) param.get("pkidcoll");
			Set<Long> idSet = new HashSet(1024);
			for(Object id : pks ) {
				idSet.add(Long.parseLong(id.toString()));
			}
			
			HashMap<String, Object> IdMap = new HashMap<String, Object>();
			IdMap.put("in", idSet);
			commonFilterMap.put("id", IdMap);
		}
		
		Map<String,Map<String,Object>> filterMap  = new HashMap<String,Map<String,Object>>();
		List<DynamicObject> dynamicObjects = new ArrayList();
		
		HashMap<String, Object> statusMap = new HashMap<String, Object>();
		statusMap.put("=", "C");
		commonFilterMap.put("billstatus", statusMap);
		
		// Query entity keys differ from the keys used for permission checks, so the org lookup
		// goes through this map.
		Map<String,String> scpPueKey = new HashMap<>(3);
		scpPueKey.put("scp_order", "pur_order");
		scpPueKey.put("scp_saloutstock", "pur_saloutstock");
		scpPueKey.put("scp_receive", "pur_receive");
		
		for (String entityKey:this.getEntityKeys()) {
			// filterMap is reused, so it is cleared to keep the previous entity's own filters out
			// of this query.
			filterMap.clear();
			Map<String, Object> orgMap = new HashMap(10);
			// 处理单据根据权限过滤时，采购入库单entityKey为scp_receive,其权限entityKey为pur_receive，其过滤字段为org
			List<Long> orglist = OrgUtil.getUserHasPermissionOrgs(scpPueKey.get(entityKey));
			orgMap.put("in", orglist);
			// Replaces the previous entity's org list in the shared map before it is copied.
			commonFilterMap.put("org", orgMap);
			
			filterMap.putAll(commonFilterMap);
			// Entity filters are added after the common ones, so a key they share takes the
			// entity's value.
			filterMap.putAll(this.assembleFilterValue(entityKey));
			List<DynamicObject> queryResult = InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap);
			dynamicObjects.addAll(queryResult);
			// 查询采购订单的销售出库关联
			if(entityKey.equalsIgnoreCase("scp_order") && queryResult.size() > 0 ) {
				Map<String,Map<String,Object>> orderOther  = new HashMap<>();
				List<Long> orderIds = queryResult.stream().map(x -> x.getLong("id")).collect(Collectors.toList());;
				Map<String, HashSet<Long>> tBills = BFTrackerServiceHelper.findTargetBills("scp_order", orderIds.toArray(new Long[] {}));
				if(tBills != null && tBills.size()>0) {
					Set<Long> outStockids = tBills.get("scp_outstock");
					Map<String, Object> idMap = new HashMap<>();
					idMap.put("in", outStockids);
					orderOther.put("id", idMap);
					dynamicObjects.addAll(InfoQueryUtil.queryDynamicData("scp_saloutstock", InfoQueryUtil.assembleSelectFlied("scp_saloutstock"), orderOther));
				}
			}
		}

		// With no rows at all, the grid is cleared and a message asks for new conditions.
		if (dynamicObjects.size() > 0) {
			allotDynamicData(dynamicObjects);
		} else {
			this.getView().showMessage(ResManager.loadKDString("没有查询到数据，重新输入查询条件。",
					"PurLogisticsInfoQueryPlugin_0", "scm-pur-formplugin", new Object[0]));
			clearData();
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks reach itemClick and row clicks on "entryentity" reach entryRowClick.
		this.addItemClickListeners(new String[] { "tbmain" });
		EntryGrid grid = this.getView().getControl("entryentity");
		grid.addRowClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String isClick = this.getPageCache().get("isclickquery");
		// Runs the automatic query only when no explicit query flag is cached or it is "0"; the
		// range runs from one month before now to now, both passed through formatStartDate.
		if (isClick == null || "0".equals(isClick)) {
			Date nowDate = TimeServiceHelper.now();
			this.getModel().setValue("flog_startdate", DateUtil.formatStartDate(DateUtil.addMonth(nowDate, -1)));
			this.getModel().setValue("flog_enddate", DateUtil.formatStartDate(nowDate));
			allotClickDynamicData();
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_querystart":
			// The flag stops afterCreateNewData from running its default one-month query while the
			// cache holds "1".
			this.getPageCache().put("isclickquery", "1");
			this.allotClickDynamicData();
			break;
		default:
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid grid = (EntryGrid) evt.getSource();
		IDataModel model = grid.getModel();
		String entryKey = grid.getKey();
		if ("entryentity".equals(entryKey)) {
			int[] selectedRows = grid.getEntryState().getSelectedRows();
			DynamicObjectCollection col = model.getEntryEntity(entryKey);
			// Only the first selected row is used.
			DynamicObject dynamicObject = col.get(selectedRows[0]);
			if (dynamicObject != null) {
				HashMap<String, Object> queryLogMap = new HashMap<String, Object>();
				Map<String, Object> plainObject2Map = DynamicObjectUtil.plainObject2Map(dynamicObject);
				// A trace is looked up only for rows carrying both fields; "com" is the carrier's
				// number, left out when the carrier is empty, and "num" is the waybill number.
				if (plainObject2Map.containsKey("logbillno") && plainObject2Map.containsKey("logsupplier")) {
					DynamicObject logsupplier = dynamicObject.getDynamicObject("logsupplier");
					if (logsupplier != null) {
						queryLogMap.put("com", logsupplier.get("number"));
					}
					queryLogMap.put("num", dynamicObject.get("logbillno"));
					log.info(this.getClass().getName() + queryLogMap);
					List<Map<String, Object>> resultData = queryLogData(queryLogMap);
					log.info(this.getClass().getName() + resultData);
					allotLogDynamicData(resultData);
				}

			}

		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// Double-click calls the interface's default entryRowClick, not the override above.
		RowClickEventListener.super.entryRowClick(evt);
		
	}
	

	

}
