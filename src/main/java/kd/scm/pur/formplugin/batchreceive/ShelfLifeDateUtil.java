/*
 * Derives shelf-life dates for batch rows from a material's inventory settings in one org. When
 * shelf-life management is on, it turns a production date into an expiry date, or an expiry date
 * back into a production date. It writes the result into the row's proddate/duedate fields (plus a
 * suffix) on the IDataModel. shelflifeDateCal holds the arithmetic for day, month and year units
 * under three end-date rules. changeProduceDate and changeExpiryDate fetch settings through
 * getMaterialInvInfo, call shelflifeDateCal, and return a localized message when the dates
 * conflict, or null otherwise.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;

public class ShelfLifeDateUtil {

    /**
     * Field keys read from the material inventory info object; the rule codes below are the
     * possible values of its calculationforenddate field.
     */
    public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";//是否启用保质期管理

    public static final String SHELFLIFEUNIT = "shelflifeunit";//保质期单位

    public static final String SHELFLIFE = "shelflife";//保质期

    public static final String CALCULATIONFORENDDATE = "calculationforenddate";//到期日计算方式

    public static final String CALFORENDDATERULE_0 = "0";//生产日期+保质期

    public static final String CALFORENDDATERULE_1 = "1";//生产日期+保质期-1

    public static final String CALFORENDDATERULE_2 = "2";//生产日期+保质期，如果结果日期不是月末日期，则结果为该月的月末日期

    public static final String SHELFLIFE_DATEUNIT_DAY = "day";//保质期单位 天

    public static final String SHELFLIFE_DATEUNIT_MONTH = "month";//保质期单位 月

    public static final String SHELFLIFE_DATEUNIT_YEAR = "year";//保质期单位 年

    /**
     * 通用的到期日时间计算
     */
    public static Date shelflifeDateCal(String shelflifeunit, int shelflife, Date inDate, String calculationforenddate) {
        // Each unit caps only the upper bound, so the negated counts passed in by changeExpiryDate
        // are never clipped. A known unit whose rule matches none of 0, 1 or 2 falls out of its
        // block and reaches the final addDays, treating the possibly capped count as days.
        if (SHELFLIFE_DATEUNIT_DAY.equals(shelflifeunit)) {
            if (shelflife > 36500) shelflife = 36500;//天数上限(最多36500天)
            if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
                return DateUtil.addDays(inDate, shelflife);
            } else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
                // Rule 1 ends one day short: a 30-day life adds 29 days. Zero or negative counts
                // get one added instead, so the reverse call with -30 moves back 29 days and
                // undoes the forward offset exactly.
                return DateUtil.addDays(inDate, shelflife > 0 ? shelflife - 1 : shelflife + 1);
            } else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
                // Rule 2 adds the full count, then passes the result through
                // DateUtil.getLastMonthEndDayByDate.
                return DateUtil.getLastMonthEndDayByDate(DateUtil.addDays(inDate, shelflife));
            }
        }
        if (SHELFLIFE_DATEUNIT_MONTH.equals(shelflifeunit)) {
            if (shelflife > 1200) shelflife = 1200;//月份数上限(最多1200个月)
            if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
                return DateUtil.addMonth(inDate, shelflife);
            } else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
                Date date = DateUtil.addMonth(inDate, shelflife);
                // A negative count comes from the reverse calculation: step back the months, then
                // forward one day, mirroring the one-day subtraction of the forward case. Zero or
                // positive counts subtract one day.
                if (shelflife < 0) {
                    date = DateUtil.getNextDay(date);
                } else {
                    date = DateUtil.addDays(date, -1);
                }
                return date;
            } else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
                return DateUtil.getLastMonthEndDayByDate(DateUtil.addMonth(inDate, shelflife));
            }
        }
        if (SHELFLIFE_DATEUNIT_YEAR.equals(shelflifeunit)) {
            if (shelflife > 99) shelflife = 99;//年份数上限(最多99年)
            if (CALFORENDDATERULE_0.equals(calculationforenddate)) {
                return DateUtil.addYear(inDate, shelflife);
            } else if (CALFORENDDATERULE_1.equals(calculationforenddate)) {
                Date date = DateUtil.addYear(inDate, shelflife);
                if (shelflife < 0) {
                    date = DateUtil.getNextDay(date);
                } else {
                    date = DateUtil.addDays(date, -1);
                }
                return date;
            } else if (CALFORENDDATERULE_2.equals(calculationforenddate)) {
                return DateUtil.getLastMonthEndDayByDate(DateUtil.addYear(inDate, shelflife));
            }
        }
        // Fallback for an unknown unit, or a known unit with an unrecognized rule.
        return DateUtil.addDays(inDate, shelflife);
    }

    /**
     * Loads the inventory info of one material for the given org, selecting only the lot and
     * shelf-life fields. Returns null when either argument is null; otherwise returns the map
     * entry keyed by the material's primary key, which is null if no record came back.
     */
    private static DynamicObject getMaterialInvInfo(DynamicObject material, DynamicObject org) {
        if (material != null && org != null) {
            Set<Long> materialSet = new HashSet<>(1);
            materialSet.add(Long.parseLong(material.getPkValue().toString()));
            long orgid = Long.parseLong(org.getPkValue().toString());
            String selecor = "materialid,id,enablelot,enableshelflifemgr,shelflifeunit,shelflife,calculationforenddate";
            Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid, selecor);
            DynamicObject materialInvInfo = materialMap.get(material.getPkValue());
            return materialInvInfo;
        }
        return null;
    }

    public static String changeProduceDate(IDataModel model, Date oldValue, Date date, DynamicObject material, DynamicObject org, int rowIndex, String suffix) {
        // A cleared production date leaves the due date untouched and yields no message.
        if (date == null) {
            return null;
        }
        DynamicObject materialInvInfo = getMaterialInvInfo(material, org);
        // Nothing is computed or written when there is no inventory info or shelf-life management
        // is off.
        if (materialInvInfo != null && materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
            String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
            int shelflife = materialInvInfo.getInt(SHELFLIFE);
            String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
            Date expirydate = shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);
            String msg = null;
            // The computed expiry can precede production, for instance with a negative stored
            // shelf life. The production date is then cleared instead of writing a due date, and
            // the message shows the row number 1-based.
            if (expirydate.before(date)) {
                String newExpirydateStr = DateUtil.date2str(expirydate, "yyyy-MM-dd");
                String newProduceDateStr = DateUtil.date2str(date, "yyyy-MM-dd");
                msg = MessageFormat.format(ResManager.loadKDString("第{0}行物料[{1}]的到期日期[{2}]小于生产日期[{3}]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。", "ShelfLifeDateUtil_0", "scm-pur-formplugin", new Object[0]), rowIndex + 1,
                        materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
                model.setValue("proddate" + suffix, null, rowIndex);
            } else {
                model.setValue("duedate" + suffix, expirydate, rowIndex);
            }
            return msg;
        }
        return null;
    }

    public static String changeExpiryDate(IDataModel model, Date oldValue, Date date, Date producedate, DynamicObject material, DynamicObject org, int rowIndex, String suffix) {
        // Acts only when the expiry date is filled in for the first time, with the old value null
        // and the new one set. Editing or clearing an existing expiry date writes nothing and
        // returns null.
        if (oldValue == null && date != null) {
            DynamicObject materialInvInfo = getMaterialInvInfo(material, org);
            if (materialInvInfo != null && materialInvInfo.getBoolean(ENABLESHELFLIFEMGR)) {
                String shelflifeUnit = materialInvInfo.getString(SHELFLIFEUNIT);
                int shelflife = materialInvInfo.getInt(SHELFLIFE);
                String calculationForEndDate = materialInvInfo.getString(CALCULATIONFORENDDATE);
                String msg = null;
                // Rules 0 and 1 are reversed by running the same calculation with the shelf life
                // negated. For example, day rule 0 with 30 days moves back 30 days, and day rule 1
                // moves back 29, matching its forward offset.
                if (!CALFORENDDATERULE_2.equals(calculationForEndDate)) {
                    producedate = shelflifeDateCal(shelflifeUnit, shelflife * -1, date, calculationForEndDate);
                    model.setValue("proddate" + suffix, producedate, rowIndex);
                } else {
                    // Rule 2 rounds to a month end and is not reversed. The existing production
                    // date is only checked; if the new expiry precedes it, the expiry is cleared
                    // and a message is returned.
                    if (producedate != null && date.before(producedate)) {
                        String newExpirydateStr = DateUtil.date2str(date, "yyyy-MM-dd");
                        String newProduceDateStr = DateUtil.date2str(producedate, "yyyy-MM-dd");
                        msg = MessageFormat.format(ResManager.loadKDString("第{0}行的物料\u201C{1}\u201D到期日期\u201C{2}\u201D小于生产日期\u201C{3}\u201D，不允许录入，请确认物料库存信息保质期到期日计算方式和保质期设置。", "ShelfLifeDateUtil_1", "scm-pur-formplugin", new Object[0]), rowIndex + 1,
                                materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
                        //如果返回错误信息，到期日期字段清空
                        model.setValue("duedate" + suffix, null, rowIndex);
                    } else {
                        // Writes the passed production date back unchanged; this is null when none
                        // was supplied.
                        model.setValue("proddate" + suffix, producedate, rowIndex);
                    }
                }
                return msg;
            }
            return null;
        }
        return null;
    }
}
