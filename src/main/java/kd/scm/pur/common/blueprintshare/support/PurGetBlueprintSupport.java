/*
 * Turns the PLM document query result into BluePrintDTO lists keyed by material number.
 * getBluePrintDTOS sends all the numbers to PlmDocumentServer in one call, then converts each
 * returned document map with toBluePrintDTO. Each list keeps the order in which the documents were
 * returned, which matters because callers treat the first entry as the current version.
 */
package kd.scm.pur.common.blueprintshare.support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.common.plm.PlmDocumentServer;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;

/**
 * 蓝图接口服务: asks the PLM system for the blueprints of materials.
 */
public class PurGetBlueprintSupport {

    /**
     * Gets the drawings of each material number from the PLM system, the current one first.
     *
     * @param materielNumbers 物料编码
     * @return 物料编码 -> 图纸; materials without drawings are left out
     */
    public Map<String, List<BluePrintDTO>> getBluePrintDTOS(Set<String> materielNumbers) {
        // materielNumbers must not be null; its size only presizes the map.
        Map<String, List<BluePrintDTO>> bluePrintMap = new HashMap<>(materielNumbers.size());
        Map<String, List<Map<String, Object>>> documentMap = PlmDocumentServer.queryDocuments(materielNumbers);
        // Only keys present in the reply become keys here. A number with no entry in the reply is
        // absent from the result, not mapped to an empty list.
        for (Map.Entry<String, List<Map<String, Object>>> entry : documentMap.entrySet()) {
            List<BluePrintDTO> bluePrintDTOS = new ArrayList<>(entry.getValue().size());
            for (Map<String, Object> document : entry.getValue()) {
                bluePrintDTOS.add(toBluePrintDTO(document));
            }
            bluePrintMap.put(entry.getKey(), bluePrintDTOS);
        }
        return bluePrintMap;
    }

    /**
     * Missing keys give null properties, except fileId. A value of a different Java type than the
     * cast expects, such as an Integer file size, throws ClassCastException.
     */
    private BluePrintDTO toBluePrintDTO(Map<String, Object> document) {
        BluePrintDTO bluePrintDTO = new BluePrintDTO();
        bluePrintDTO.setFileId(String.valueOf(document.get("fileid")));
        bluePrintDTO.setIcon((String) document.get("icon"));
        bluePrintDTO.setDocumentNumber((String) document.get("number"));
        bluePrintDTO.setDocumentName((String) document.get("name"));
        bluePrintDTO.setCreateDate((Date) document.get("createdate"));
        bluePrintDTO.setModifyDate((Date) document.get("modifydate"));
        bluePrintDTO.setVersion((String) document.get("version"));
        bluePrintDTO.setFileSize((Long) document.get("filesize"));
        bluePrintDTO.setDrawingNo((String) document.get("drawingno"));
        bluePrintDTO.setSpecifications((String) document.get("specifications"));
        bluePrintDTO.setMaterialQuality((String) document.get("materialquality"));
        bluePrintDTO.setColour((String) document.get("colour"));
        bluePrintDTO.setQuantity((BigDecimal) document.get("quantity"));
        bluePrintDTO.setCreatorName((String) document.get("creatorname"));
        bluePrintDTO.setCreatorNumber((String) document.get("creatornumber"));
        bluePrintDTO.setUnit((String) document.get("unit"));
        return bluePrintDTO;
    }
}
