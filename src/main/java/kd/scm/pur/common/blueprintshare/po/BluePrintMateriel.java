package kd.scm.pur.common.blueprintshare.po;

import java.io.Serializable;

/**
 * A shared material passed from the share list to pur_get_blueprint in update mode. It travels
 * through the form's custom parameters as JSON, so it keeps a no-arg constructor and setters.
 */
public class BluePrintMateriel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 蓝图共享单id
     */
    private Long id;

    /**
     * 物料编码
     */
    private String materielNumber;

    /**
     * 物料id
     */
    private Long materielId;

    public BluePrintMateriel() {
    }

    public BluePrintMateriel(long id, String materielNumber, long materielId) {
        this.id = id;
        this.materielNumber = materielNumber;
        this.materielId = materielId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaterielNumber() {
        return materielNumber;
    }

    public void setMaterielNumber(String materielNumber) {
        this.materielNumber = materielNumber;
    }

    public Long getMaterielId() {
        return materielId;
    }

    public void setMaterielId(Long materielId) {
        this.materielId = materielId;
    }
}
