package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point: loads the batch receive bills.
 */
public interface IBatchReceiveGetData {

    /**
     * Loads the bills with the context's select fields and filters into the context.
     */
    void getData(PurBatchReceiveContext context);
}
