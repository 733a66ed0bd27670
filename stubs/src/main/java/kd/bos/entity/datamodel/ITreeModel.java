// Stand-in for the host platform's tree model interface.
package kd.bos.entity.datamodel;

public interface ITreeModel {
}
