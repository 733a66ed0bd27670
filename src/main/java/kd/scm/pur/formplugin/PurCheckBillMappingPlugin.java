/*
 * Maintains a mapping table for purchase check bills: each row of the "colsmap" entry pairs a
 * target field with a source-bill field and an optional formula. Field lists are read from form
 * metadata through PurCheckMappingUtils and kept as JSON in the page cache under per-page keys.
 * Bind and property-change events keep those cached lists current. Click handlers read the lists
 * to open modal selectors, and closedCallBack writes the chosen field back into the row recorded
 * in the selector's return data. Rows created on new data are flagged as preset so that
 * beforeDeleteRow can block their deletion.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 动态表单插件-采购对账单字段映射设置
 *
 */
public final class PurCheckBillMappingPlugin extends AbstractFormPlugin {

	/**
	 * Cache key pattern filled with a prefix and the page id; %S upper-cases both arguments, so
	 * "colsmap" becomes "COLSMAP". Every writer and reader formats through this same pattern, so
	 * the case change stays consistent.
	 */
	private static final String PURCHECKBILLMAPPING = "pur_check_mapping_%S_%S";

	/**
	 * Keys of the fixed target fields; on new data each resolved property becomes one preset
	 * mapping row.
	 */
	private List<String> fixedEntryKey = Arrays.asList("curr", "settleorg", "supplier", "intaxamount", "deducttaxamount",
			"taxtype3", "businesstype_in3", "material3", "pobillid3", "entryid3", "billid3", "poentryid3", "actbillno3",
			"invorg3", "entrypurorg3", "purorg3", "loccurr3", "exchrate3", "tax3", "amount3", "dctamount3", "dctrate3",
			"price3", "warehouse3", "curr3", "ispresent3", "taxrate3", "taxrateid3", "taxprice3", "cfmqty3",
			"unmatchqty3", "cfmamt3", "materialdesc3", "goods3", "materialname3", "srcentryid3", "srcbillid3",
			"discounttype3", "qty3", "pobillno3", "taxamount3", "sourcebill3", "billdate3", "outbillno3", "pcbillno3",
			"billno3", "inputamount3", "unit3", "linetype3", "unmatchtaxamount3", "remark3");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these three entry cells open selector or formula forms instead of free
		// editing.
		addClickListeners("targetobjcolno", "sourcebillcolno", "formuladesc");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// The preset rows are written between beginInit and endInit, and the whole view is
		// refreshed once afterwards.
		model.beginInit();
		IFormView view = this.getView();
		initFixedData(model);
		model.endInit();
		view.updateView();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Target field properties are cached under the "colsmap" prefix; clickTargetFixedBillCol
		// and setTargetObjCol read this list back.
		List<PurCheckMappingFieldProp> targetFieldPropFixeds = PurCheckMappingUtils
				.getPurCheckMappingFieldProps(new ArrayList<>(8), false, true);
		// 缓存固定值字段
		String targetFixedPropsCacheKey = String.format(PURCHECKBILLMAPPING, "colsmap", getView().getPageId());
		getPageCache().put(targetFixedPropsCacheKey, JSON.toJSONString(targetFieldPropFixeds));
		DynamicObject source = model.getDataEntity().getDynamicObject("sourcebill");
		if (source == null) {
			return;
		}
		String entityKey = source.getString("number");
		FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
		if (formmeta == null) {
			return;
		}
		
		// The source field cache is built before the entry combo is filled. Without a source bill
		// or its metadata the method returns early and no source cache is written, so
		// clickSourceBillCol later shows its tip.
		setSourceFieldPropCache(formmeta, "sourceBillCol");
		setSourceEntrykey(view, model, formmeta);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		switch (key) {
		// Both keys rebuild the source field cache, because the cached fields come from the chosen
		// bill's metadata and from the entry named by sourceentrykey.
		case "sourcebill":
		case "sourceentrykey":
			DynamicObject source = model.getDataEntity().getDynamicObject("sourcebill");
			if (source == null) {
				// With no source bill the entry key is cleared, since it could only name an entry
				// of a bill.
				this.getView().getModel().setValue("sourceentrykey", null);
				return;
			}
			String entityKey = source.getString("number");
			FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
			if (formmeta == null) {
				return;
			}
			
			
			setSourceFieldPropCache(formmeta, "sourceBillCol");
			
			// Only a new source bill refills the entry combo and clears the source columns of
			// every row; an entry change keeps row values and only refreshes the cached field
			// list.
			if ("sourcebill".equals(key)) {
				setSourceEntrykey(view, model, formmeta);
				clearSourceBill(view, model);
			}
			break;
		case "sourcebillcolno":
			// When the visible field number is cleared, the matching hidden field key on the same
			// row is cleared too.
			doClearSourceFieldValue("sourcebillcol", e.getChangeSet());
			break;
		case "targetobjcolno":
			doClearSourceFieldValue("targetobjcol", e.getChangeSet());
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		String key = ctlSource.getKey();
		switch (key) {
		// 源单据字段编号
		case "sourcebillcolno":
			clickSourceBillCol(key, "colsmap", "targetobjcol");
			break;
		//目标单据字段编号
		case "targetobjcolno":
			clickTargetFixedBillCol(key, "colsmap");
			break;
		// 规则
		case "formuladesc":
			clickFormuladesc(key, "colsmap");
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		switch (actionId) {
		// Source and target selections share one handler, which tells them apart again by action
		// id.
		case "colsmap_sourcebillcol_callback":
			callBackSourcebillcol(e);
			break;
		case "colsmap_targetbillcol_callback":
			callBackSourcebillcol(e);
			break;
		case "colsmap_formula_callback":
			callBackFormula(e);
			break;
		default:
			break;
		}

	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] rowIndexs = e.getRowIndexs();
		Map<String, Object> varMap = e.getVarMap();
		if (varMap == null) {
			return;
		}
		Object entryPropName = varMap.get("entryProp.name");
		// Only deletions from the "colsmap" entry are checked.
		if("colsmap".equals(entryPropName)) {
			StringBuilder sb = new StringBuilder();
			for(int rowIndex : rowIndexs) {
				Boolean ispresit = (Boolean) this.getModel().getValue("ispresit", rowIndex);
				if(ispresit) {
					// Row numbers are reported 1-based; preset rows at indexes 0 and 2 produce
					// "1,3," before the trailing comma is removed.
					sb.append(rowIndex+1).append(",");
				}
			}
			if(sb != null && sb.length() > 0) {
				StringBuilder deleteCharAt = sb.deleteCharAt(sb.length()-1);
				String message = ResManager.loadKDString("第{0}行数据为预置行不能删除。",
						"PurCheckBillMappingPlugin_6", "scm-pur-formplugin",deleteCharAt.toString(), new Object[0]);
				this.getView().showTipNotification(message);
				// One preset row among the selected rows cancels the whole delete, not just that
				// row.
				e.setCancel(true);
			}
		}
	}

	private void callBackSourcebillcol(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		Object returnData = e.getReturnData();
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) returnData;
			if ("colsmap_sourcebillcol_callback".equals(e.getActionId())) {
				String entityKey = "colsmap";
				setSourceObjCol(entityKey, model, data);
			} else if ("colsmap_targetbillcol_callback".equals(e.getActionId())) {
				String entityKey = "colsmap";
				setTargetObjCol(entityKey, model, data);
			}
		}
	}

	private void setSourceObjCol(String entityKey, IDataModel model, Map<String, Object> data) {
		List<PurCheckMappingFieldProp> sourceFieldProp = getCacheFieldProp("sourceBillCol");
		// The row comes back from the selector in "$row"; if it is absent, row 0 is updated.
		Integer row = (Integer) Optional.ofNullable(data.get("$row")).orElse(Integer.valueOf(0));
		
		
		Object keyObj = data.get("key");
		if (keyObj == null) {
			return;
		}
		
		String key = (String) keyObj;
		// The returned key is matched against source field keys in the cached source list; an
		// unmatched key leaves the row unchanged.
		Optional<PurCheckMappingFieldProp> findFirst = sourceFieldProp.stream()
				.filter(f -> key.equals(f.getSourcebillcol())).findFirst();
		if (!findFirst.isPresent()) {
			return;
		}
		
		PurCheckMappingFieldProp fieldProp = findFirst.get();
		model.setValue("sourcebillcol", fieldProp.getSourcebillcol(), row);
		model.setValue("sourcebillcolno", fieldProp.getSourcebillcolno(), row);
		this.getView().updateView(entityKey, row);
	}
	
	private void setTargetObjCol(String entityKey, IDataModel model, Map<String, Object> data) {
		// "colsmap" is used both as the cache prefix for target fields and as the entry key for
		// the view refresh.
		List<PurCheckMappingFieldProp> tarFieldProp = getCacheFieldProp(entityKey);
		Integer row = (Integer) Optional.ofNullable(data.get("$row")).orElse(Integer.valueOf(0));
		
		
		Object keyObj = data.get("key");
		if (keyObj == null) {
			return;
		}
		
		String key = (String) keyObj;
		Optional<PurCheckMappingFieldProp> findFirst = tarFieldProp.stream()
				.filter(f -> key.equals(f.getTargetobjcol())).findFirst();
		if (!findFirst.isPresent()) {
			return;
		}
		
		PurCheckMappingFieldProp fieldProp = findFirst.get();
		model.setValue("targetobjcol", fieldProp.getTargetobjcol(), row);
		model.setValue("targetobjcolno", fieldProp.getTargetobjcolno(), row);
		// A row whose target was picked by hand is no longer preset, so beforeDeleteRow lets it be
		// deleted.
		model.setValue("ispresit", Boolean.FALSE, row);
		this.getView().updateView(entityKey, row);
	}

	private void callBackFormula(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData != null) {
			// The formula form returns a CRCondition serialized as JSON.
			CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(),
					CRCondition.class);
			if ("colsmap_formula_callback".equals(e.getActionId())) {
				int row = this.getModel().getEntryCurrentRowIndex("colsmap");
				if (formula != null) {
					// formula_tag is set without a row index and keeps the raw JSON, while only
					// the readable description goes into the current row's formuladesc.
					this.getModel().setValue("formula_tag", returnData.toString());
					this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
					this.getView().updateView("colsmap", row);
				}
			}
		}
	}

	/**
	 * 设置源单行分录
	 * 
	 * @param view
	 * @param model
	 * @param formmeta
	 */
	private void setSourceEntrykey(IFormView view, IDataModel model, FormMetadata formmeta) {
		// A null result leaves the combo and the current entry key unchanged.
		List<PurCheckMappingFieldProp> entityAps = PurCheckMappingUtils.getEntityAp(formmeta);
		if (entityAps == null) {
			return;
		}
		ComboEdit comboEdit = view.getControl("sourceentrykey");
		List<ComboItem> list = new ArrayList<>(8);
		for (PurCheckMappingFieldProp entry : entityAps) {
			String key = entry.getSourcebillcol();
			String value = entry.getSourcebillcolno();
			// Each item shows "name(key)" and stores the entry key as its value; an entry named
			// materialentry with number N is shown as "N(materialentry)".
			ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
			list.add(comboItem);

		}
		comboEdit.setComboItems(list);
		String sourceentrykey = view.getModel().getDataEntity().getString("sourceentrykey");
		// An existing selection is kept while the bill has that entry. Otherwise the first entry
		// from the metadata is chosen.
		if (StringUtils.isNotEmpty(sourceentrykey)
				&& entityAps.stream().anyMatch(entry -> sourceentrykey.equals(entry.getSourcebillcol()))) {
			view.getModel().setValue("sourceentrykey", sourceentrykey);
		} else {
			view.getModel().setValue("sourceentrykey", entityAps.get(0).getSourcebillcol());
		}
	}

	/**
	 * 获取缓存的字段
	 * 
	 * @param preKey
	 * @return
	 */
	private List<PurCheckMappingFieldProp> getCacheFieldProp(String preKey) {
		// The prefix selects the list, such as "sourceBillCol" for source fields or "colsmap" for
		// target fields. Callers such as the click handlers check the result with
		// CollectionUtils.isEmpty before use.
		String cacheKey = String.format(PURCHECKBILLMAPPING, preKey, getView().getPageId());
		String cacheValue = this.getPageCache().get(cacheKey);
		List<PurCheckMappingFieldProp> fieldProps = JSONArray.parseArray(cacheValue, PurCheckMappingFieldProp.class);
		return fieldProps;
	}

	/**
	 * 缓存基本档案字段标识属性和分录行字段标识属性
	 * 
	 * @param formmeta
	 */
	private void setSourceFieldPropCache(FormMetadata formmeta, String preKey) {
		IDataModel model = getModel();
		
		List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
		
		// Header fields are collected first, and the chosen entry's fields are then appended to
		// the same list.
		PurCheckMappingUtils.getBillProkey(formmeta, fieldProps,false);
		String sourceentrykey = model.getDataEntity().getString("sourceentrykey");
		// Without a chosen entry key the entry "materialentry" is read.
		String materialEntryKey = StringUtils.isEmpty(sourceentrykey) ? "materialentry"
				: sourceentrykey;
		Map<String, List<ControlAp<?>>> materialentry = PurCheckMappingUtils.getProEntitykey(formmeta,
				materialEntryKey);
		PurCheckMappingUtils.getProItemMap(materialentry, fieldProps,new ArrayList<>(8), false, false);
		
		
		String cacheKey = String.format(PURCHECKBILLMAPPING, preKey, getView().getPageId());
		// The old value is removed before the new one is stored, so each call replaces the list
		// for this page.
		this.getPageCache().remove(cacheKey);
		this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
	}

	/**
	 * 规则
	 * 
	 * @param fieldKey
	 * @param purCheckBillEntryKey
	 */
	private void clickFormuladesc(String fieldKey, String purCheckBillEntryKey) {
		// The formula form is opened for the current row of the mapping entry and needs the source
		// bill's number.
		int row = this.getModel().getEntryCurrentRowIndex(purCheckBillEntryKey);
		DynamicObject sourceDyc = (DynamicObject) this.getModel().getValue("sourcebill");
		if (sourceDyc == null) {
			String message = ResManager.loadKDString("当前来源单据为空，请先选择来源单据。",
					"PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		String sourcebillEntityName = sourceDyc.getString("number");
		IPageCache pageCache = this.getPageCache();
		IFormView view = this.getView();
		PurCheckMappingUtils.showForm(this, view, pageCache, sourcebillEntityName, purCheckBillEntryKey, row);

	}

	private void doClearSourceFieldValue(String key, ChangeData[] changeDatas) {
		for (ChangeData changeData : changeDatas) {
			Object newValue = changeData.getNewValue();
			// Both a null and an empty string count as cleared.
			if (newValue == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
				this.getModel().setValue(key, null, changeData.getRowIndex());
			}
		}
	}

	/**
	 * 源单字段编号/源单业务实体编号
	 * 
	 * @param key
	 * @param entryKey
	 */
	private void clickSourceBillCol(String key, String entryKey, String targetobjcol) {
		DynamicObject source = this.getModel().getDataEntity().getDynamicObject("sourcebill");
		if (source == null) {
			String message = ResManager.loadKDString("当前来源单据为空，请先选择来源单据。",
					"PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		
		// An empty source cache is reported with the same tip as a missing source bill.
		List<PurCheckMappingFieldProp> sourceFieldProp = getCacheFieldProp("sourceBillCol");
		
		if (CollectionUtils.isEmpty(sourceFieldProp)) {
			String message = ResManager.loadKDString("当前来源单据为空，请先选择来源单据。",
					"PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		
		
		IDataModel model = this.getModel();
		int index =  model.getEntryCurrentRowIndex(entryKey);
		
		// A source field can only be chosen once the current row has a target field.
		String prop = (String) model.getValue(targetobjcol, index);
		if(StringUtils.isEmpty(prop)) {
			String message = ResManager.loadKDString("当前行目标业务实体名称为空，请先选择目标业务实体名称。","PurCheckBillMappingPlugin_1","scm-pur-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		
		// Nothing is excluded on the source side, so one source field may feed several target
		// rows.
		List<String> excludeKeys = new ArrayList<>(8);
		showSelectFieldForm(sourceFieldProp, excludeKeys, entryKey + "_sourcebillcol_callback", index, "source");
	}
	
	/**
	 * 目标单据字段编号
	 * 
	 * @param key
	 * @param entryKey
	 */
	private void clickTargetFixedBillCol(String key, String entryKey) {
		List<PurCheckMappingFieldProp> fieldProp = getCacheFieldProp(entryKey);
		if (CollectionUtils.isEmpty(fieldProp)) {
			String message = ResManager.loadKDString("当前目标单据为空，请联系管理员。",
					"PurCheckBillMappingPlugin_4", "scm-pur-formplugin");
			this.getView().showTipNotification(message);
			return;
		}
		
		IDataModel model = this.getModel();
		int index =  model.getEntryCurrentRowIndex(entryKey);
		
		List<String> excludeKeys = new ArrayList<>(8);
		
		// Every target already used in any row, the current row included, is left out of the
		// selector, so a target field can be picked into at most one row this way.
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection colsmapCol = dataEntity.getDynamicObjectCollection("colsmap");
		for(DynamicObject dy : colsmapCol) {
			String targetobjcolno = dy.getString("targetobjcol");
			excludeKeys.add(targetobjcolno);
		}
		
		showSelectFieldForm(fieldProp, excludeKeys,entryKey + "_targetbillcol_callback", index,"target");
	}

	private void showSelectFieldForm(List<PurCheckMappingFieldProp> fieldProps,List<String> excludeKeys, String callback,
			Integer index, String source) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pbd_select_prop");
		// Built with the "source" or "target" flag, the tree decides which column keys and labels
		// are shown.
		String nodesJson = bulidNodesJson(fieldProps, source, excludeKeys, "id");
		showParameter.getCustomParams().put("treenodes", nodesJson);
		// The row index travels to the selector so the callback can write back to that row.
		showParameter.getCustomParams().put("$row", index);
		showParameter.setCloseCallBack(new CloseCallBack(this, callback));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 构建字段选择树节点JSON
	 * 
	 * @return
	 */
	public static String bulidNodesJson(List<PurCheckMappingFieldProp> fieldProps, String source,List<String> excludeKeys, String key) {
		String billKDString = ResManager.loadKDString("单据字段列表", "PurCheckBillMappingPlugin_5", "scm-pur-formplugin");
		// Root node with id "bill" and an empty parent id; every field becomes a direct child of
		// it.
		TreeNode treeNode = new TreeNode("", "bill", billKDString, true);
		List<Object> pkIds = new ArrayList<>(8);
		for(PurCheckMappingFieldProp prop : fieldProps) {
			// Any value other than "source" builds target nodes, comparing and labelling by the
			// target column.
			if("source".equals(source)) {
				
				if (!CollectionUtils.isEmpty(excludeKeys) && excludeKeys.contains(prop.getSourcebillcol())) {
					continue;
				}
				
				buildSourceTree(fieldProps, excludeKeys, treeNode, pkIds, prop, key);
			}else {
				
				if (!CollectionUtils.isEmpty(excludeKeys) && excludeKeys.contains(prop.getTargetobjcol())) {
					continue;
				}
				
				buildTargetTree(fieldProps, excludeKeys, treeNode, pkIds, prop, key);
			}
		}
		String nodesJson = SerializationUtils.toJsonString(treeNode);
		return nodesJson;
	}

	private static void buildSourceTree(List<PurCheckMappingFieldProp> fieldProps,
			List<String> excludeKeys,TreeNode treeNode, List<Object> pkIds, PurCheckMappingFieldProp prop, String key) {
		// Child node id is the source field key and its text is "number(key)", shown under the
		// "bill" root.
		TreeNode parentNode = new TreeNode("bill", prop.getSourcebillcol(), prop.getSourcebillcolno() + "("+ prop.getSourcebillcol()+")");
		treeNode.addChild(parentNode);
		
	}
	
	private static void buildTargetTree(List<PurCheckMappingFieldProp> fieldProps,
			List<String> excludeKeys, TreeNode treeNode, List<Object> pkIds, PurCheckMappingFieldProp prop, String key) {
		TreeNode parentNode = new TreeNode("bill", prop.getTargetobjcol(), prop.getTargetobjcolno() + "("+ prop.getTargetobjcol()+")");
		treeNode.addChild(parentNode);
		
	}

	private void clearSourceBill(IFormView view, IDataModel model) {
		model.beginInit();
		DynamicObjectCollection closMap = model.getEntryEntity("colsmap");
		// Field keys, numbers and formula descriptions are reset on every row, while target
		// columns and preset flags stay as they are.
		if (!closMap.isEmpty()) {
			for (int i = 0; i < closMap.size(); i++) {
				model.setValue("sourcebillcolno", null, i);
				model.setValue("sourcebillcol", null, i);
				model.setValue("formuladesc", null, i);
			}
		}
		model.endInit();
		view.updateView("colsmap");
	}

	/**
	 * 创建时初始化固定字段值
	 * 
	 * @param model
	 */
	private void initFixedData(IDataModel model) {
		List<PurCheckMappingFieldProp> fieldProps = PurCheckMappingUtils
				.getPurCheckMappingFieldProps(fixedEntryKey, true, true);
		// Existing rows are removed first, so only the preset rows remain after initialization.
		model.deleteEntryData("colsmap");
		createEntityProp(model, fieldProps, "colsmap");
	}

	private Map<String, Integer> createEntityProp(IDataModel model, List<PurCheckMappingFieldProp> fieldProps,
			String entryKey) {
		Map<String, Integer> entityIndexMap = new HashMap<>(8);
		int rowIndex = 0;
		for (PurCheckMappingFieldProp fieldProp : fieldProps) {
			// The index returned by insertEntryRow is reused as the insert position for the next
			// property.
			rowIndex = model.insertEntryRow(entryKey, rowIndex);
			model.setValue("targetobjcol", fieldProp.getTargetobjcol(), rowIndex);
			model.setValue("targetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
			// Preset rows are flagged true, which beforeDeleteRow uses to refuse their deletion.
			model.setValue("ispresit", Boolean.TRUE, rowIndex);
		}
		return entityIndexMap;
	}
}
