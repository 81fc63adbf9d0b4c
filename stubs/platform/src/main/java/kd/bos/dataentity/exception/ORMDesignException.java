// Stand-in for the platform: an error in the entity design met while reading data.
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class ORMDesignException extends KDException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
