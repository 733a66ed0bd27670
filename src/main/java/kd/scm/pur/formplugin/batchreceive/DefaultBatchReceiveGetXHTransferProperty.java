package kd.scm.pur.formplugin.batchreceive;

import java.util.Map;

/**
 * Default multi-system mapping: detail-grid field to the target bill's entry field.
 */
public class DefaultBatchReceiveGetXHTransferProperty implements IBatchReceiveGetXHTransferProperty {

    @Override
    public void getTransferProperty(PurBatchReceiveContext context) {
        Map<String, String> transferPropertyMap = context.getTransferPropertyMap();
        transferPropertyMap.put("material1", "material");
        transferPropertyMap.put("unit1", "unit");
        transferPropertyMap.put("receiveqty1", "qty");
    }
}
