// Stand-in for the maker's shared library: one source or target column of the check-bill mapping.
package kd.scm.common.checkmapping;

public class PurCheckMappingFieldProp {
    private String targetobjcol;
    private String targetobjcolno;
    private String sourcebillcol;
    private String sourcebillcolno;

    public PurCheckMappingFieldProp() {
    }

    public PurCheckMappingFieldProp(String key, String name, boolean isTarget) {
        if (isTarget) {
            targetobjcol = key;
            targetobjcolno = name;
        } else {
            sourcebillcol = key;
            sourcebillcolno = name;
        }
    }

    public String getTargetobjcol() {
        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }

    public String getTargetobjcolno() {
        return targetobjcolno;
    }

    public void setTargetobjcolno(String targetobjcolno) {
        this.targetobjcolno = targetobjcolno;
    }

    public String getSourcebillcol() {
        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {
        this.sourcebillcol = sourcebillcol;
    }

    public String getSourcebillcolno() {
        return sourcebillcolno;
    }

    public void setSourcebillcolno(String sourcebillcolno) {
        this.sourcebillcolno = sourcebillcolno;
    }
}
