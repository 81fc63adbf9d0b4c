// Stand-in for the platform: one transaction (or a part of the one around it); closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    final TX.Frame frame;

    TXHandle(TX.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        frame.rollbackOnly = true;
    }

    @Override
    public void close() {
        TX.end(frame);
    }
}
