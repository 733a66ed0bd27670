package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point: the fields of a detail row passed to the multi-system handler.
 */
public interface IBatchReceiveGetXHTransferProperty {

    /**
     * Puts detail-grid field name to target bill entry field name into the context's transfer
     * property map.
     */
    void getTransferProperty(PurBatchReceiveContext context);
}
