// Stand-in for the host platform's operation error/validation message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
