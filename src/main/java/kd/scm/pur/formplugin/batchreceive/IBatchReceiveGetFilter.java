package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point: builds the filters of the batch receive bills.
 */
public interface IBatchReceiveGetFilter {

    /**
     * Adds filters to the context's filter list.
     */
    void getFilter(PurBatchReceiveContext context);
}
