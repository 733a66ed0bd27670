package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point: the fields of a detail row sent to the receive/inbound service (EAS).
 */
public interface IBatchReceiveGetEASTransferProperty {

    /**
     * Puts detail-grid base field name (read with the suffix "1") to external property name into
     * the context's transfer property map.
     */
    void getTransferProperty(PurBatchReceiveContext context);
}
