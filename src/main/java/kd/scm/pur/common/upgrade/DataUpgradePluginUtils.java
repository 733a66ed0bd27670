/*
 * Fills fields that old bills left empty: discount type, actual check price or amount, purchase
 * org, check number on invoice rows, and invoice type. Each public upgrade builds entity keys as
 * dbKey plus "_" plus a bill kind and loads the bills through loadBills. It then applies a
 * per-bill predicate that returns true only when something changed, and saveUpgraded saves just
 * the changed bills. A missing bill kind ends the upgrade with false and appends the reason to
 * info.
 */
package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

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
        // Runs on dbKey_order and then dbKey_check. A row that already holds any non-blank
        // discount type is left as it is.
        return upgradeBills(info, dbKey, billIds, bill -> upgradeRows(bill, MATERIAL_ENTRY, row -> {
            if (StringUtils.isNotBlank(row.getString("discounttype"))) {
                return false;
            }
            // A nonzero rate, positive or negative, gives DISCOUNT_RATE; a zero rate gives
            // DISCOUNT_NULL.
            row.set("discounttype", row.getBigDecimal("dctrate").signum() != 0 ? DISCOUNT_RATE : DISCOUNT_NULL);
            return true;
        }), "order", "check");
    }

    /**
     * 实际对账单价或金额：对账单分录只有金额时按数量算出单价，只有单价时算出金额（不含税与含税各自处理）
     *
     * @param billIds 只升级这些单据，为空时升级全部
     */
    public static boolean upgradeActcheckpriceOrAmount(String dbKey, StringBuilder info, Set<Long> billIds) {
        // The single | evaluates both calls, so the untaxed and the taxed pair are both filled on
        // the same row. With || the taxed pair would be skipped whenever the untaxed one changed.
        return upgradeBills(info, dbKey, billIds, bill -> upgradeRows(bill, MATERIAL_ENTRY,
            row -> fillPriceOrAmount(row, "actcheckprice", "actcheckamount")
                | fillPriceOrAmount(row, "actchecktaxprice", "actchecktaxamount")), "check");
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
            // Example: amount 100 and qty 3 give 33.3333333333, rounded half up at ten places.
            // Trailing zeros are then stripped, so amount 100 and qty 4 store 25.
            row.set(priceKey, amount.divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
        } else {
            // Example: price 2.5 and qty 3 give 7.5, stored as 7.50 at two places.
            row.set(amountKey, price.multiply(qty).setScale(2, RoundingMode.HALF_UP));
        }
        return true;
    }

    /**
     * 采购组织：收货单和入库单没有采购组织时取其库存组织
     */
    public static boolean upgradePurStockOrg(String dbKey, StringBuilder info) {
        return upgradeBills(info, dbKey, null, bill -> {
            DynamicObject stockOrg = bill.getDynamicObject("org");
            // A bill that already has a purchase org, or has no stock org to copy, is not changed.
            if (bill.getDynamicObject("purorg") != null || stockOrg == null) {
                return false;
            }
            bill.set("purorg", stockOrg);
            return true;
        }, "receipt", "instock");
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
                // Only rows with a blank check number and a nonzero check entry id need a lookup.
                // Their ids are gathered so that one query covers all bills.
                if (StringUtils.isBlank(row.getString("checkno")) && row.getLong("checkentryid") != 0) {
                    checkEntryIds.add(row.getLong("checkentryid"));
                }
            }
        }
        if (checkEntryIds.isEmpty()) {
            // Nothing to fill counts as success, so the caller sees true and no save is made.
            return true;
        }
        Map<Long, String> checkNos = new HashMap<>(checkEntryIds.size());
        QFilter filter = new QFilter("materialentry.id", "in", checkEntryIds);
        // Each result row pairs an entry id with its bill number. If an id appears more than once,
        // the map keeps the last number seen.
        for (DynamicObject check : QueryServiceHelper.query(dbKey + "_check", "billno,materialentry.id entryid", new QFilter[] {filter})) {
            checkNos.put(check.getLong("entryid"), check.getString("billno"));
        }
        saveUpgraded(bills, bill -> upgradeRows(bill, "entryentity1", row -> {
            String checkNo = checkNos.get(row.getLong("checkentryid"));
            // A row whose check entry id was not found in dbKey_check, or that already holds a
            // number, stays unchanged.
            if (checkNo == null || StringUtils.isNotBlank(row.getString("checkno"))) {
                return false;
            }
            row.set("checkno", checkNo);
            return true;
        }));
        return true;
    }

    /**
     * 发票类型：没有发票类型的旧发票按普通发票处理
     */
    public static boolean updateInvoiceInvoiceType(String dbKey, StringBuilder info) {
        return upgradeBills(info, dbKey, null, bill -> {
            if (StringUtils.isNotBlank(bill.getString("invtype"))) {
                return false;
            }
            bill.set("invtype", INVTYPE_GENERAL);
            return true;
        }, "invoice");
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
        // A blank dbKey is rejected even though entityKey was already built, and an entity key
        // with no metadata is rejected the same way. Both cases append the reason to info.
        if (StringUtils.isBlank(dbKey) || EntityMetadataCache.getDataEntityType(entityKey) == null) {
            info.append(ResManager.loadKDString("库{0}中没有单据{1}，无法升级。", "DataUpgradePluginUtils_0", "scm-pur-common", dbKey, entityKey));
            return null;
        }
        // Null billIds loads every bill of the kind; otherwise only bills whose id is in the set
        // are loaded.
        QFilter[] filters = billIds == null ? new QFilter[0] : new QFilter[] {new QFilter("id", "in", billIds)};
        return BusinessDataServiceHelper.load(entityKey, "id", filters);
    }

    /**
     * 依次读取各类单据，逐张升级并保存有改动的单据
     *
     * @param upgradeBill 升级一张单据，有改动时返回 true
     * @param billKeys 单据标识后缀
     * @return 库中没有某类单据时为 false，其后的单据不再升级
     */
    private static boolean upgradeBills(StringBuilder info, String dbKey, Set<Long> billIds,
                                        Predicate<DynamicObject> upgradeBill, String... billKeys) {
        for (String billKey : billKeys) {
            DynamicObject[] bills = loadBills(info, dbKey, billKey, billIds);
            // Bill kinds before the missing one have already been saved; only the remaining kinds
            // are skipped.
            if (bills == null) {
                return false;
            }
            saveUpgraded(bills, upgradeBill);
        }
        return true;
    }

    /**
     * 逐张升级单据，保存有改动的单据
     *
     * @param upgradeBill 升级一张单据，有改动时返回 true
     */
    static void saveUpgraded(DynamicObject[] bills, Predicate<DynamicObject> upgradeBill) {
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (upgradeBill.test(bill)) {
                changedBills.add(bill);
            }
        }
        if (!changedBills.isEmpty()) {
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 逐行升级分录，每行都处理
     *
     * @param upgradeRow 升级一行，有改动时返回 true
     * @return 是否有行改动
     */
    private static boolean upgradeRows(DynamicObject bill, String entryKey, Predicate<DynamicObject> upgradeRow) {
        boolean changed = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // |= keeps the loop going after the first change, so every row is upgraded, not only
            // the rows up to the first changed one.
            changed |= upgradeRow.test(row);
        }
        return changed;
    }
}
