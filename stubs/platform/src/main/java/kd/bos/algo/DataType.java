// Stand-in for the platform: the kind of a data set's field.
package kd.bos.algo;

public enum DataType {
    LongType, BigDecimalType
}
