// Stand-in for the host platform's background task base class.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private String taskData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    protected void setTaskData(String taskData) {
        this.taskData = taskData;
    }

    public String getTaskData() {
        return taskData;
    }
}
