/*
 * Carries one PLM document record as plain properties. PurGetBlueprintSupport fills it from the
 * PLM reply map, and PurBluePrintBizHelper reads it to compare the version of a material's first
 * record with a stored version. Every setter stores the value as given, with no checks or copies,
 * so any property may be null.
 */
package kd.scm.pur.common.blueprintshare.po;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One drawing or document of a material as the PLM system gives it.
 */
public class BluePrintDTO implements Serializable {

    /**
     * Fixed serial version. Changing it makes Java reject previously serialized instances with
     * InvalidClassException, so keep it unless the field layout is meant to break compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 文档id
     */
    private String fileId;

    /**
     * 图标
     */
    private String icon;

    /**
     * 文档编码
     */
    private String documentNumber;

    /**
     * 文档名称
     */
    private String documentName;

    /**
     * 创建时间
     */
    private Date createDate;

    /**
     * 修改时间
     */
    private Date modifyDate;

    /**
     * 版本
     */
    private String version;

    /**
     * 文件大小
     */
    private Long fileSize;

    /**
     * 图号
     */
    private String drawingNo;

    /**
     * 规格
     */
    private String specifications;

    /**
     * 材质
     */
    private String materialQuality;

    /**
     * 颜色
     */
    private String colour;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 创建人名称
     */
    private String creatorName;

    /**
     * 创建人编码
     */
    private String creatorNumber;

    /**
     * 计量单位编码
     */
    private String unit;

    /**
     * Never null when filled by PurGetBlueprintSupport, which uses String.valueOf. A missing
     * "fileid" therefore arrives as the four-letter text "null".
     */
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * The Date is stored by reference, so a caller that changes it later also changes this record.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * PurBluePrintBizHelper.isLatestVersion compares this with String.equals against a share's
     * version. Only the first record in a material's list is checked there, so case and spacing
     * must match exactly.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Boxed, so it is null when the PLM record has no size. Unboxing it without a check throws
     * NullPointerException.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDrawingNo() {
        return drawingNo;
    }

    public void setDrawingNo(String drawingNo) {
        this.drawingNo = drawingNo;
    }

    public String getSpecifications() {
        return specifications;
    }

    public void setSpecifications(String specifications) {
        this.specifications = specifications;
    }

    public String getMaterialQuality() {
        return materialQuality;
    }

    public void setMaterialQuality(String materialQuality) {
        this.materialQuality = materialQuality;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorNumber() {
        return creatorNumber;
    }

    public void setCreatorNumber(String creatorNumber) {
        this.creatorNumber = creatorNumber;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
