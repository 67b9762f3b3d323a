package unnamed;

import java.util.List;

/**
 * Stand-in for the local object database's query results (see Database): the rows a query found,
 * in the order they were written.
 */
public class QueryResults<T> {

    private final List<T> rows;

    QueryResults(List<T> rows) {
        this.rows = rows;
    }

    public int size() {
        return rows.size();
    }

    public T get(int index) {
        return rows.get(index);
    }
}
