// Stand-in for the platform: PLACEHOLDER, replaced by issue 4's version on merge.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {
    @Override
    void close();
}
