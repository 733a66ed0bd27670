package kd.scm.pur.formplugin.info;

import java.math.BigDecimal;

/**
 * One row of the batch receive sum grid: the dispatched and receive quantities of one material
 * and unit. The key joins the material id and the unit id, e.g. material 101 with unit 5 gives
 * "1015".
 */
public class SumMaterailInfo {

    private String key;

    private long materialId;

    private long unitId;

    private String materialnametext;

    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal receiveQty = BigDecimal.ZERO;

    public String getKey() {
        return key;
    }

    public SumMaterailInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public long getMaterialId() {
        return materialId;
    }

    public SumMaterailInfo setMaterialId(long materialId) {
        this.materialId = materialId;
        return this;
    }

    public long getUnitId() {
        return unitId;
    }

    public SumMaterailInfo setUnitId(long unitId) {
        this.unitId = unitId;
        return this;
    }

    public String getMaterialnametext() {
        return materialnametext;
    }

    public SumMaterailInfo setMaterialnametext(String materialnametext) {
        this.materialnametext = materialnametext;
        return this;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * Adds a row's dispatched quantity; a null quantity adds nothing.
     */
    public SumMaterailInfo addQty(BigDecimal qty) {
        if (qty != null) {
            this.qty = this.qty.add(qty);
        }
        return this;
    }

    public BigDecimal getReceiveQty() {
        return receiveQty;
    }

    /**
     * Adds a row's receive quantity; a null quantity adds nothing.
     */
    public SumMaterailInfo addReceiveQty(BigDecimal receiveQty) {
        if (receiveQty != null) {
            this.receiveQty = this.receiveQty.add(receiveQty);
        }
        return this;
    }
}
