// Stand-in for the host platform's job progress form: runs the task at once, then closes with its result.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo formInfo, IFormView parentView) {
        JobInfo job = formInfo.getJobInfo();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs the task synchronously on the caller's thread, while the platform shows a progress
        // form and runs it as a background job.
        task.execute(RequestContext.get(), job.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getTaskData());
        CloseCallBack callBack = formInfo.getCloseCallBack();
        if (callBack != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData));
        }
    }
}
