/*
 * Fills the entryentity grid from a JSON array the caller passes under the pur_handcheck custom
 * parameter, one grid row per array element. Each element is read as a map. For every entry
 * property the code looks up the key with a "3" suffix, so a property named amount would take its
 * value from key amount3.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 采购发票财务明细
 * 
 */
public class PurInvoiceDeductDetailPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		String entryKey = "entryentity";
		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Empty parameters return early and leave the entry as created.
		if (customParams.isEmpty()) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObjectType dt = model.getEntityEntity(entryKey).getDynamicObjectType();

		List<String> properties = DynamicObjectUtil.getEntryentityProperties(dt);

		Object params = customParams.get("pur_handcheck");
		TableValueSetter vs = new TableValueSetter();

		// Without pur_handcheck the setter stays empty, yet the rows below are still deleted,
		// which leaves an empty grid.
		if (params != null) {
			int rowCount = 0;
			String suffix = "3";
			JSONArray parseArray = JSONArray.parseArray(params.toString());
			Iterator<Object> iterator = parseArray.iterator();

			while (iterator.hasNext()) {
				Map<String, Object> map = (Map) iterator.next();
				for (Iterator<String> iterator2 = properties.iterator(); iterator2.hasNext();) {

					String property = iterator2.next();
					Object object = map.get(property + suffix);
					// Absent or null keys are skipped and that cell keeps its default; rowCount
					// still advances once per element.
					if (object != null) {
						vs.set(property, object, rowCount);
					}

				}
				rowCount++;
			}

		}

		model.beginInit();

		// Existing rows are removed before the batch insert, so the grid holds only the rows built
		// above.
		model.deleteEntryData(entryKey);
		model.batchCreateNewEntryRow(entryKey, vs);
		model.endInit();

	}

}
