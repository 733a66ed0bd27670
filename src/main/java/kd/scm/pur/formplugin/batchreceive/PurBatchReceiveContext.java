package kd.scm.pur.formplugin.batchreceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Shared state of one run of the batch receive extension points. The form fills the inputs
 * (page cache values, first-load flag, custom filter, entity key); the selector, filter and data
 * points fill select fields, filters and bills in that order; the transfer-property points fill
 * the field mapping sent to the other system.
 */
public class PurBatchReceiveContext {

    private Map<String, String> cacheParams = new HashMap<>();

    private String isFirst;

    private Object customfilter;

    private String enttityKey;

    private String selectFields;

    private List<QFilter> filters = new ArrayList<>();

    private DynamicObject[] dynamicObjects;

    private Map<String, String> transferPropertyMap = new HashMap<>();

    public Map<String, String> getCacheParams() {
        return cacheParams;
    }

    /**
     * A null map is kept as an empty one, so the extension points never check for null.
     */
    public void setCacheParams(Map<String, String> cacheParams) {
        this.cacheParams = cacheParams == null ? new HashMap<>() : cacheParams;
    }

    /**
     * Null on the page's first load, "1" afterwards.
     */
    public String getIsFirst() {
        return isFirst;
    }

    public void setIsFirst(String isFirst) {
        this.isFirst = isFirst;
    }

    public Object getCustomfilter() {
        return customfilter;
    }

    public void setCustomfilter(Object customfilter) {
        this.customfilter = customfilter;
    }

    public String getEnttityKey() {
        return enttityKey;
    }

    public void setEnttityKey(String enttityKey) {
        this.enttityKey = enttityKey;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, String> getTransferPropertyMap() {
        return transferPropertyMap;
    }
}
