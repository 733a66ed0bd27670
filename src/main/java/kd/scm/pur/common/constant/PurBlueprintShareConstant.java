package kd.scm.pur.common.constant;

/**
 * Constants of the blueprint share bill (pur_blueprint_share).
 */
public class PurBlueprintShareConstant {

    /**
     * 蓝图共享单
     */
    public static final String PUR_BLUEPRINT_SHARE = "pur_blueprint_share";

    /**
     * Joins fields into a select list, e.g. ("materiel", "id") gives "materiel,id".
     *
     * @param fields 字段
     * @return 查询字段
     */
    public static String buildQueryParma(String... fields) {
        return String.join(",", fields);
    }
}
