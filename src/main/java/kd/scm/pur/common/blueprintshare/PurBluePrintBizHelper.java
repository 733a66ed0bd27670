package kd.scm.pur.common.blueprintshare;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;
import kd.scm.pur.common.blueprintshare.support.PurGetBlueprintSupport;

/**
 * Business rules of the blueprint share bill.
 */
public class PurBluePrintBizHelper {

    /**
     * Whether the version is the material's current blueprint version in the PLM system. The PLM
     * system keeps one version line per material for every organisation.
     *
     * @param version      物料版本
     * @param createOrgId  创建组织
     * @param materielId   物料
     * @return true when the version is the current one; false when it is not, or the PLM system
     * has no blueprint of the material
     */
    public static Boolean isLatestVersion(String version, Long createOrgId, Long materielId) {
        DynamicObject materiel = BusinessDataServiceHelper.loadSingle(materielId, "bd_material");
        if (version == null || materiel == null) {
            return Boolean.FALSE;
        }
        String materielNumber = materiel.getString("number");
        Map<String, List<BluePrintDTO>> bluePrintMap =
            new PurGetBlueprintSupport().getBluePrintDTOS(Collections.singleton(materielNumber));
        List<BluePrintDTO> bluePrintDTOS = bluePrintMap.get(materielNumber);
        if (bluePrintDTOS == null || bluePrintDTOS.isEmpty()) {
            return Boolean.FALSE;
        }
        return version.equals(bluePrintDTOS.get(0).getVersion());
    }
}
