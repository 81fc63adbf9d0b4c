// Stand-in for the platform: makes data sets from rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
