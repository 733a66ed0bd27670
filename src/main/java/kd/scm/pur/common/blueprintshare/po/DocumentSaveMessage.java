package kd.scm.pur.common.blueprintshare.po;

import java.io.Serializable;

/**
 * A document chosen in pur_get_document, returned to the row of pur_get_blueprint it was opened
 * for.
 */
public class DocumentSaveMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文档id
     */
    private String id;

    /**
     * 文档名称
     */
    private String documentName;

    /**
     * 父页面行索引
     */
    private Integer index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
