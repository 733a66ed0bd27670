// Stand-in for the PLM system: answers the plm_document records stored for material numbers.
package kd.scm.common.plm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlmDocumentServer {
    private static final String[] FIELDS = {"number", "name", "icon", "createdate", "modifydate", "version", "filesize",
        "drawingno", "specifications", "materialquality", "colour", "quantity", "creatorname", "creatornumber", "unit"};

    public static Map<String, List<Map<String, Object>>> queryDocuments(Set<String> materialNumbers) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("plm_document", "id,materialnumber," + String.join(",", FIELDS),
                new QFilter[] {new QFilter("materialnumber", "in", materialNumbers)}, "version desc")) {
            Map<String, Object> document = new HashMap<>();
            document.put("fileid", row.get("id"));
            for (String field : FIELDS) {
                document.put(field, row.get(field));
            }
            result.computeIfAbsent(row.getString("materialnumber"), k -> new ArrayList<>()).add(document);
        }
        return result;
    }
}
