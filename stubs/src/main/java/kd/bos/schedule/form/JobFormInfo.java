// Stand-in for the host platform's job progress form description.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    /**
     * In this stub, caption, background, stop and click-class settings are ignored, unlike the
     * platform's progress form, which uses them.
     */
    public void setCaption(String caption) {
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
    }

    public void setCanStop(boolean canStop) {
    }

    public void setClickClassName(String clickClassName) {
    }
}
