// Stand-in for the maker's shared library: e-commerce platform codes.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_JD("2"), ECPLATFORM_SUNING("3"), ECPLATFORM_DL("4"), ECPLATFORM_XY("5"), ECPLATFORM_CG("6"),
    ECPLATFORM_JDPRO("7"), ECPLATFORM_ZKH("9");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
