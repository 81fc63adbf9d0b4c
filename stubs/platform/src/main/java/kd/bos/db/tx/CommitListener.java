// Stand-in for the platform: told when the transaction it was added in has committed.
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();
}
