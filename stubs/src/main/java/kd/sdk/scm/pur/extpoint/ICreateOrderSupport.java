// Stand-in for the SDK extension point that adds properties carried when an order is created.
package kd.sdk.scm.pur.extpoint;

import java.util.Map;

public interface ICreateOrderSupport {
    Map<String, String> assembleExtPro();
}
