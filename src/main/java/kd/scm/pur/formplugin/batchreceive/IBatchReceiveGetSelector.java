package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point: chooses the fields loaded for the batch receive bills.
 */
public interface IBatchReceiveGetSelector {

    /**
     * Sets the select fields of the context's entity.
     */
    void getSelector(PurBatchReceiveContext context);
}
