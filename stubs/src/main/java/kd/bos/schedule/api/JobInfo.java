// Stand-in for the host platform's background job description.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    /**
     * These four setters drop their values in this stub, whereas the platform's JobInfo keeps them
     * on the job.
     */
    public void setId(String id) {
    }

    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
