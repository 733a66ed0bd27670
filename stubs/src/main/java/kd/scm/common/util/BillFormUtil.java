// Stand-in for the maker's shared library: builds show parameters of forms, bills and lists.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BillFormUtil {
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack cb, ShowType showType) {
        return fill(new FormShowParameter(), formId, customParams, cb, showType);
    }

    public static BillShowParameter assembleShowBillFormParam(String entityKey, ShowType showType,
            OperationStatus status, Object pk, Map<String, Object> customParams, CloseCallBack cb) {
        BillShowParameter param = fill(new BillShowParameter(), entityKey, customParams, cb, showType);
        param.setPkId(pk);
        param.setBillStatus(BillOperationStatus.valueOf(status.name()));
        return param;
    }

    public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, Object> customParams,
            CloseCallBack cb) {
        ListShowParameter param = fill(new ListShowParameter(), "bos_list", customParams, cb, ShowType.MainNewTabPage);
        param.setBillFormId(billFormId);
        Object billNo = customParams.get("billno");
        if (billNo != null) {
            param.getListFilterParameter().getQFilters()
                    .add(new QFilter("billno", "in", CommonUtil.str2objs(billNo.toString(), ",")));
        }
        return param;
    }

    public static void activeTab(IFormView view, String tabControlKey, String tabPageKey) {
        Object tab = view.getControl(tabControlKey);
        if (tab instanceof Tab) {
            ((Tab) tab).activeTab(tabPageKey);
        }
    }

    private static <T extends FormShowParameter> T fill(T param, String formId, Map<String, Object> customParams,
            CloseCallBack cb, ShowType showType) {
        param.setFormId(formId);
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        param.setCloseCallBack(cb);
        param.getOpenStyle().setShowType(showType);
        return param;
    }
}
