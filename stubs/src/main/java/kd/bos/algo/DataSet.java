// Stand-in for the host platform's data set (a one-pass cursor over query rows).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
