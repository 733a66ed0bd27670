package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧数据升级：折扣方式、实际对账单价或金额、采购组织、发票对账单号、发票类型
 */
public class DataUpgradePluginUtils {

    /** 折扣方式：折扣率 */
    private static final String DISCOUNT_RATE = "A";
    /** 折扣方式：无折扣 */
    private static final String DISCOUNT_NULL = "NULL";
    /** 发票类型：普通发票 */
    private static final String INVTYPE_GENERAL = "7";

    private static final String MATERIAL_ENTRY = "materialentry";

    /**
     * 折扣方式：订单和对账单分录没有折扣方式时，有折扣率的取折扣率，否则取无折扣
     *
     * @param billIds 只升级这些单据，为空时升级全部
     */
    public static boolean upgradeDiscounttype(String dbKey, StringBuilder info, Set<Long> billIds) {
        for (String billKey : new String[] {"order", "check"}) {
            DynamicObject[] bills = loadBills(info, dbKey, billKey, billIds);
            if (bills == null) {
                return false;
            }
            List<DynamicObject> changedBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                boolean changed = false;
                for (DynamicObject row : bill.getDynamicObjectCollection(MATERIAL_ENTRY)) {
                    if (StringUtils.isBlank(row.getString("discounttype"))) {
                        boolean hasRate = row.getBigDecimal("dctrate").signum() != 0;
                        row.set("discounttype", hasRate ? DISCOUNT_RATE : DISCOUNT_NULL);
                        changed = true;
                    }
                }
                if (changed) {
                    changedBills.add(bill);
                }
            }
            save(changedBills);
        }
        return true;
    }

    /**
     * 实际对账单价或金额：对账单分录只有金额时按数量算出单价，只有单价时算出金额（不含税与含税各自处理）
     *
     * @param billIds 只升级这些单据，为空时升级全部
     */
    public static boolean upgradeActcheckpriceOrAmount(String dbKey, StringBuilder info, Set<Long> billIds) {
        DynamicObject[] bills = loadBills(info, dbKey, "check", billIds);
        if (bills == null) {
            return false;
        }
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(MATERIAL_ENTRY)) {
                changed |= fillPriceOrAmount(row, "actcheckprice", "actcheckamount");
                changed |= fillPriceOrAmount(row, "actchecktaxprice", "actchecktaxamount");
            }
            if (changed) {
                changedBills.add(bill);
            }
        }
        save(changedBills);
        return true;
    }

    private static boolean fillPriceOrAmount(DynamicObject row, String priceKey, String amountKey) {
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal price = row.getBigDecimal(priceKey);
        BigDecimal amount = row.getBigDecimal(amountKey);
        boolean hasPrice = price.signum() != 0;
        // Only a row with exactly one of the two filled in is upgraded.
        if (qty.signum() == 0 || hasPrice == (amount.signum() != 0)) {
            return false;
        }
        if (!hasPrice) {
            row.set(priceKey, amount.divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
        } else {
            row.set(amountKey, price.multiply(qty).setScale(2, RoundingMode.HALF_UP));
        }
        return true;
    }

    /**
     * 采购组织：收货单和入库单没有采购组织时取其库存组织
     */
    public static boolean upgradePurStockOrg(String dbKey, StringBuilder info) {
        for (String billKey : new String[] {"receipt", "instock"}) {
            DynamicObject[] bills = loadBills(info, dbKey, billKey, null);
            if (bills == null) {
                return false;
            }
            List<DynamicObject> changedBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                DynamicObject stockOrg = bill.getDynamicObject("org");
                if (bill.getDynamicObject("purorg") == null && stockOrg != null) {
                    bill.set("purorg", stockOrg);
                    changedBills.add(bill);
                }
            }
            save(changedBills);
        }
        return true;
    }

    /**
     * 发票对账单号：发票分录没有对账单号时，按来源对账单分录取其单号
     *
     * @param billIds 只升级这些发票，为空时升级全部
     */
    public static boolean updateInvoiceCheckNo(String dbKey, StringBuilder info, Set<Long> billIds) {
        DynamicObject[] bills = loadBills(info, dbKey, "invoice", billIds);
        if (bills == null) {
            return false;
        }
        Set<Long> checkEntryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity1")) {
                if (StringUtils.isBlank(row.getString("checkno")) && row.getLong("checkentryid") != 0) {
                    checkEntryIds.add(row.getLong("checkentryid"));
                }
            }
        }
        if (checkEntryIds.isEmpty()) {
            return true;
        }
        Map<Long, String> checkNos = new HashMap<>(checkEntryIds.size());
        QFilter filter = new QFilter("materialentry.id", "in", checkEntryIds);
        for (DynamicObject check : QueryServiceHelper.query(dbKey + "_check", "billno,materialentry.id entryid", new QFilter[] {filter})) {
            checkNos.put(check.getLong("entryid"), check.getString("billno"));
        }
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity1")) {
                String checkNo = checkNos.get(row.getLong("checkentryid"));
                if (checkNo != null && StringUtils.isBlank(row.getString("checkno"))) {
                    row.set("checkno", checkNo);
                    changed = true;
                }
            }
            if (changed) {
                changedBills.add(bill);
            }
        }
        save(changedBills);
        return true;
    }

    /**
     * 发票类型：没有发票类型的旧发票按普通发票处理
     */
    public static boolean updateInvoiceInvoiceType(String dbKey, StringBuilder info) {
        DynamicObject[] bills = loadBills(info, dbKey, "invoice", null);
        if (bills == null) {
            return false;
        }
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("invtype"))) {
                bill.set("invtype", INVTYPE_GENERAL);
                changedBills.add(bill);
            }
        }
        save(changedBills);
        return true;
    }

    /**
     * 读取库中一类单据
     *
     * @param info 失败原因
     * @param dbKey 应用的库标识，单据标识为 dbKey_billKey
     * @param billKey 单据标识后缀
     * @param billIds 只取这些单据，为空时取全部
     * @return 单据；库中没有这类单据时为 null，原因写入 info
     */
    static DynamicObject[] loadBills(StringBuilder info, String dbKey, String billKey, Set<Long> billIds) {
        String entityKey = dbKey + "_" + billKey;
        if (StringUtils.isBlank(dbKey) || EntityMetadataCache.getDataEntityType(entityKey) == null) {
            info.append(ResManager.loadKDString("库{0}中没有单据{1}，无法升级。", "DataUpgradePluginUtils_0", "scm-pur-common", dbKey, entityKey));
            return null;
        }
        QFilter[] filters = billIds == null ? new QFilter[0] : new QFilter[] {new QFilter("id", "in", billIds)};
        return BusinessDataServiceHelper.load(entityKey, "id", filters);
    }

    private static void save(List<DynamicObject> changedBills) {
        if (!changedBills.isEmpty()) {
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }
}
