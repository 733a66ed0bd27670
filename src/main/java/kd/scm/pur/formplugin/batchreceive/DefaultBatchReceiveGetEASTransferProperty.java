package kd.scm.pur.formplugin.batchreceive;

import java.util.Map;

/**
 * Default EAS mapping: the reference fields of a detail row, sent by number.
 */
public class DefaultBatchReceiveGetEASTransferProperty implements IBatchReceiveGetEASTransferProperty {

    @Override
    public void getTransferProperty(PurBatchReceiveContext context) {
        Map<String, String> transferPropertyMap = context.getTransferPropertyMap();
        transferPropertyMap.put("material", "material");
        transferPropertyMap.put("unit", "unit");
        transferPropertyMap.put("warehouse", "warehouse");
        transferPropertyMap.put("location", "location");
    }
}
