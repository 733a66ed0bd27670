// Stand-in for the host platform's operation service (save, submit, audit on the in-memory store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    /**
     * This stub only sets billstatus and saves, while the platform operation also runs its
     * validators and plugins.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        try {
            for (DynamicObject obj : objs) {
                if (status != null && obj.getDataEntityType().getProperty("billstatus") != null) {
                    obj.set("billstatus", status);
                }
                result.getSuccessPkIds().add(DataStore.save(obj));
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
