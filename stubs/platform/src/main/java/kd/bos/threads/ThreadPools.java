// Stand-in for the platform: background work; runs it at once in the caller's thread and request context.
package kd.bos.threads;

public class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable work) {
        work.run();
    }
}
