// Stand-in for the maker's shared library: platform codes of the e-commerce admissions.
package kd.scm.common.enums;

public enum PlatformEnums {
    JD("2");

    private final String value;

    PlatformEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
