package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Quantities and extension fields of dispatch bills (pur_saloutstock) for batch receive.
 */
public class PurBatchStockHelper {

    private static final String SALOUT_ENTITY = "pur_saloutstock";
    private static final String ENTRY_KEY = "materialentry";
    private static final String BATCH_RECEIVE_FORM = "pur_batchreceive";
    private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
    private static final String SUFFIX_DETAIL = "1";

    /**
     * Extension fields of the dispatch entries shown in the batch receive detail grid: detail
     * field name (with suffix "1") to the dispatch field name sent outside.
     */
    public static Map<String, String> assembleBatchExtEntryPro() {
        DynamicObjectType salOutType = EntityMetadataCache.getDataEntityType(SALOUT_ENTITY);
        return assembleExtPro(salOutType == null ? null : salOutType.getEntryType(ENTRY_KEY));
    }

    /**
     * The same for extension fields of the dispatch bill header.
     */
    public static Map<String, String> assembleBatchExtHeadPro() {
        return assembleExtPro(EntityMetadataCache.getDataEntityType(SALOUT_ENTITY));
    }

    /**
     * Extension fields carry a developer prefix, e.g. "kdtest_note"; only those the detail grid
     * shows as name plus "1" are mapped.
     */
    private static Map<String, String> assembleExtPro(DynamicObjectType salOutType) {
        Map<String, String> extPro = new LinkedHashMap<>(8);
        DynamicObjectType batchType = EntityMetadataCache.getDataEntityType(BATCH_RECEIVE_FORM);
        DynamicObjectType detailType = batchType == null ? null : batchType.getEntryType(DETAIL_ENTRY_ENTITY);
        if (salOutType == null || detailType == null) {
            return extPro;
        }
        for (DynamicProperty property : salOutType.getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || !name.contains("_") || name.endsWith("_id")) {
                continue;
            }
            if (detailType.getProperty(name + SUFFIX_DETAIL) != null) {
                extPro.put(name + SUFFIX_DETAIL, name);
            }
        }
        return extPro;
    }

    /**
     * Reads the mapped fields of one detail row, keyed by external name. Reference data is given
     * as its number and an empty value as an empty string.
     */
    public static Map<String, String> assembleExtStockData(DynamicObject detailRow, Map<String, String> extPro) {
        Map<String, String> extData = new LinkedHashMap<>(8);
        if (detailRow == null || extPro == null) {
            return extData;
        }
        for (Map.Entry<String, String> entry : extPro.entrySet()) {
            Object value = detailRow.get(entry.getKey());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("number");
            }
            extData.put(entry.getValue(), value == null ? "" : value.toString());
        }
        return extData;
    }

    /**
     * Maps each dispatch entry id to {"qty": quantity still receivable}: dispatched quantity less
     * what was received and put in stock. Rejected quantity is left to the caller. A null or empty
     * array gives an empty map.
     */
    public static Map<Long, Map<String, BigDecimal>> assembleSalOutStcokData(DynamicObject[] dispatchBills) {
        Map<Long, Map<String, BigDecimal>> availableMap = new HashMap<>(16);
        if (dispatchBills == null) {
            return availableMap;
        }
        for (DynamicObject bill : dispatchBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                BigDecimal available = entry.getBigDecimal("qty").subtract(entry.getBigDecimal("sumreceiptqty"))
                        .subtract(entry.getBigDecimal("suminstockqty"));
                Map<String, BigDecimal> rowMap = new HashMap<>(1);
                rowMap.put("qty", available);
                availableMap.put(entry.getLong("id"), rowMap);
            }
        }
        return availableMap;
    }
}
