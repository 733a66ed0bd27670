/*
 * Copies nine values the caller passes in the show parameters into header fields of the same
 * names: material, currency, the deduction amount and the after-deduction discount type, rate,
 * amounts and tax. Empty parameters leave the form untouched. Any key absent from non-empty
 * parameters passes null to setValue for its field.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 采购发票财务明细(基础信息区)
 * 
 */
public class PurInvoiceDeductPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("material", customParams.get("material"));
		model.setValue("curr", customParams.get("curr"));
		model.setValue("afterdeductdiscounttype", customParams.get("afterdeductdiscounttype"));
		model.setValue("deductamount", customParams.get("deductamount"));//扣除项金额

		model.setValue("afterdeductdctrate", customParams.get("afterdeductdctrate"));//抵扣后折扣率

		model.setValue("afterdeductdctamount", customParams.get("afterdeductdctamount"));

		model.setValue("afterdeducttax", customParams.get("afterdeducttax"));

		model.setValue("afterdeductamount", customParams.get("afterdeductamount"));

		model.setValue("afterdeducttaxamount", customParams.get("afterdeducttaxamount"));

	}

}
