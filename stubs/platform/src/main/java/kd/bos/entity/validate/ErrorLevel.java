// Stand-in for the platform: how grave a validation message is (a Warning lets the entity go on).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
