/**
 * Runnable wrapper that calls DataUtil.refresh each time it is run.
 */
final class RefreshTask implements Runnable {

    public RefreshTask() {}

    @Override
    public final void run() {
        DataUtil.refresh();
    }
    
}
