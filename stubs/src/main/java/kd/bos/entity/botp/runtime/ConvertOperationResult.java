// Stand-in for the host platform's push (bill conversion) result.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<String> reports;
    private final List<DynamicObject> targets;

    public ConvertOperationResult(boolean success, String message, List<String> reports, List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.reports = reports;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getReports() {
        return reports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), targetType);
        }
        return new ArrayList<>(targets);
    }
}
