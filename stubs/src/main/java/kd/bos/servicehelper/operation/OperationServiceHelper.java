// Stand-in for the host platform's operation service (save, submit, audit, unaudit, delete on the in-memory store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            for (DynamicObject obj : objs) {
                boolean hasStatus = obj.getDataEntityType().getProperty("billstatus") != null;
                switch (operationKey) {
                    case "submit":
                        if (hasStatus) {
                            obj.set("billstatus", "B");
                        }
                        break;
                    case "audit":
                        if (hasStatus) {
                            obj.set("billstatus", "C");
                        }
                        break;
                    case "unaudit":
                        if (hasStatus) {
                            obj.set("billstatus", "A");
                        }
                        break;
                    default:
                        break;
                }
                if ("delete".equals(operationKey)) {
                    DataStore.delete(entity, obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                } else {
                    result.getSuccessPkIds().add(DataStore.save(obj));
                }
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
