// Stand-in for the host platform's bill link tracker (finds the saved target bills pushed from source bills).
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        return DataStore.findTargets(srcEntity, srcIds);
    }
}
