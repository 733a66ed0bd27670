/*
 * Fills in missing business types and line types on stored purchase bills of one app database.
 * Each public method names a bill by its suffix and the entry that holds line types, and
 * upgradeBillData does the work. It loads those bills and every business type, and gives a bill
 * with no business type the first default one. It then gives each row with no line type its
 * business type's line type and hands the per-bill change to DataUpgradePluginUtils.saveUpgraded.
 * Failure reasons are appended to info, and the method then returns false.
 */
package kd.scm.pur.common.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型、交易类型旧策略数据升级：旧单据没有业务类型时取默认业务类型，分录没有行类型时取业务类型的默认行类型
 */
public class LineTypeBussiTypeUpgradePluginUtils {

    private static final String MATERIAL_ENTRY = "materialentry";

    /**
     * 采购订单
     */
    public static boolean upgradeOrderData(StringBuilder info, String dbKey) {
        return upgradeBillData(info, dbKey, "order", MATERIAL_ENTRY);
    }

    /**
     * 采购收货
     */
    public static boolean upgradeReceiptData(StringBuilder info, String dbKey) {
        return upgradeBillData(info, dbKey, "receipt", MATERIAL_ENTRY);
    }

    /**
     * 采购入库
     */
    public static boolean upgradeInstockData(StringBuilder info, String dbKey) {
        return upgradeBillData(info, dbKey, "instock", MATERIAL_ENTRY);
    }

    /**
     * 采购退货
     */
    public static boolean upgradePurReturnData(StringBuilder info, String dbKey) {
        return upgradeBillData(info, dbKey, "return", MATERIAL_ENTRY);
    }

    /**
     * 实收对账
     */
    public static boolean upgradeCheckData(StringBuilder info, String dbKey) {
        return upgradeBillData(info, dbKey, "check", MATERIAL_ENTRY);
    }

    /**
     * 结算发票
     */
    public static boolean upgradeInvioceData(StringBuilder info, String dbKey) {
        // Invoice rows carry their line type in entryentity1, not in materialentry.
        return upgradeBillData(info, dbKey, "invoice", "entryentity1");
    }

    /**
     * 补齐一类单据的业务类型和行类型
     *
     * @param info 失败原因
     * @param dbKey 应用的库标识，单据标识为 dbKey_billKey
     * @param billKey 单据标识后缀
     * @param entryKey 带行类型的分录
     * @return 是否升级成功
     */
    private static boolean upgradeBillData(StringBuilder info, String dbKey, String billKey, String entryKey) {
        // A null result ends the upgrade as failed before any business type is read.
        DynamicObject[] bills = DataUpgradePluginUtils.loadBills(info, dbKey, billKey, null);
        if (bills == null) {
            return false;
        }
        // Each business type with the line type its rows take; the first one marked default
        // serves the bills that have none.
        DynamicObject[] bizTypes = BusinessDataServiceHelper.load("bd_biztype", "id,number,isdefault,linetype", new QFilter[0]);
        Map<Object, DynamicObject> lineTypes = new HashMap<>(bizTypes.length);
        DynamicObject defaultBizType = null;
        for (DynamicObject bizType : bizTypes) {
            lineTypes.put(bizType.getPkValue(), bizType.getDynamicObject("linetype"));
            // Only the first business type marked default is kept; later ones marked default are
            // ignored, so load order decides among several.
            if (defaultBizType == null && bizType.getBoolean("isdefault")) {
                defaultBizType = bizType;
            }
        }
        if (defaultBizType == null) {
            info.append(ResManager.loadKDString("未设置默认业务类型，无法升级。", "LineTypeBussiTypeUpgradePluginUtils_0", "scm-pur-common"));
            return false;
        }
        // An effectively final copy, so the callback below can use it.
        DynamicObject defaultType = defaultBizType;
        List<String> noLineTypeBills = new ArrayList<>();
        DataUpgradePluginUtils.saveUpgraded(bills, bill -> {
            boolean changed = false;
            DynamicObject bizType = bill.getDynamicObject("businesstype");
            if (bizType == null) {
                bizType = defaultType;
                bill.set("businesstype", bizType);
                changed = true;
            }
            // Looked up once per bill; null when the business type has no line type, e.g. a bill
            // given the default type whose linetype is empty.
            DynamicObject lineType = lineTypes.get(bizType.getPkValue());
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (row.getDynamicObject("linetype") != null) {
                    continue;
                }
                if (lineType == null) {
                    // The business type names no line type: the row stays as it is and is reported.
                    noLineTypeBills.add(bill.getString("billno"));
                    // Stops at the first empty row, so each such bill's number is listed once; no
                    // row of it gets a line type, though a filled-in business type still counts as
                    // a change.
                    break;
                }
                row.set("linetype", lineType);
                changed = true;
            }
            // The callback's return tells saveUpgraded whether this bill was changed.
            return changed;
        });
        // The report comes after saveUpgraded has run over all bills: with bills A and B where
        // only B's type lacks a line type, A is upgraded, info ends with B's number and the result
        // is false.
        if (!noLineTypeBills.isEmpty()) {
            info.append(ResManager.loadKDString("以下单据的业务类型未设置默认行类型：{0}", "LineTypeBussiTypeUpgradePluginUtils_1", "scm-pur-common",
                    String.join(",", noLineTypeBills)));
            return false;
        }
        return true;
    }
}
