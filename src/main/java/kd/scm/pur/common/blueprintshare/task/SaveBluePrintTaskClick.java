package kd.scm.pur.common.blueprintshare.task;

/**
 * Click handler named on the progress form of {@link SaveBluePrintTask}. The task reports its
 * result through the form's close callback, so there is nothing more to handle here.
 */
public class SaveBluePrintTaskClick {
}
