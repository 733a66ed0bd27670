/*
 * Opens the group rule configuration form after a list operation. When the groupruleconfig
 * operation completes successfully, it shows pur_check_groupconfig in a new main tab with a close
 * callback tagged "groupruleconfig". The callback handler only defers to the base class, so
 * closing that form triggers nothing here.
 */
package kd.scm.pur.formplugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.BillFormUtil;

public final class PurCheckBillMappingListPlugin extends AbstractFormPlugin
{
    public void afterDoOperation(AfterDoOperationEventArgs e)
    {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        // A missing operation result is skipped, and a failed one or any other operation key opens
        // nothing.
        if (null != e.getOperationResult()) {
            if ((e.getOperationResult().isSuccess()) &&
                    ("groupruleconfig".equals(operateKey))) {
                FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("pur_check_groupconfig", null, new CloseCallBack(this, "groupruleconfig"), ShowType.MainNewTabPage);
                getView().showForm(param);
            }
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
