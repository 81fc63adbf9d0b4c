// Stand-in for the platform: PLACEHOLDER, replaced by issue 4's version on merge.
package kd.bos.algo;

public interface Row {
    String getString(String field);

    Integer getInteger(String field);
}
