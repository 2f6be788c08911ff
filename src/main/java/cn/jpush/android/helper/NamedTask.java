package cn.jpush.android.helper;

/**
 * A Runnable whose work is in execute(); taskName names it in logs.
 */
public abstract class NamedTask implements Runnable {
    /**
     * Neither set nor read in this class.
     */
    protected String taskName;

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
