// Stand-in for the host platform's query service (flat rows from the in-memory store).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return DataStore.query(entity, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return DataStore.exists(entity, filters);
    }

    /**
     * algoKey is ignored in this stub, and the rows come from an in-memory query, not the
     * platform's data set engine.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        final Iterator<DynamicObject> rows = DataStore.query(entity, selectFields, filters, orderBy, 0).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                final DynamicObject row = rows.next();
                return new Row() {
                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }

                    @Override
                    public BigDecimal getBigDecimal(String field) {
                        return row.get(field) == null ? null : row.getBigDecimal(field);
                    }

                    @Override
                    public Long getLong(String field) {
                        return row.get(field) == null ? null : row.getLong(field);
                    }
                };
            }

            // In this stub, close releases nothing, since the rows are already in memory.
            @Override
            public void close() {
            }
        };
    }
}
