package travel.ozon.mobile.view.common;

/**
 * Обеспечивает возможность отмены запущеных в пуле потоков операций. Имейте ввиду, что если поток фактически ушел в
 * работу (его метод run пошел выполняться), то он выполнится до конца, то есть операцию не обязательно получится
 * отменить!
 */
public abstract class AbortableRunnable implements Runnable {

    /**
     * volatile so that abort() called from another thread is seen by the pool thread that enters
     * run().
     */
    private volatile boolean mIsAborted;

    @Override
    public void run() {
        // The flag is read only once, at start; aborting after this check does not stop execute().
        if (mIsAborted) {
            onProcessAbort();
        } else {
            execute();
        }
    }

    /**
     * @return Был ли процесс отменен.
     */
    public boolean isAborted() {
        return mIsAborted;
    }

    /**
     * Переопределите этот коллбэк, который вызовется, если процесс был отменен до начала работы. Помните, что если
     * он начал работу – её нельзя остановить.
     */
    protected void onProcessAbort() {
    }

    /**
     * Вызовите этот метод в любой момент, если всё, что вы делали раньше теперь не нужно. Помните, что вызов метода
     * ничего не гарантирует после начала работы данного {@link Runnable}. Этот метод переводит класс из режима
     * ожидания в outdated, и это, увы, всё.
     */
    public void abort() {
        mIsAborted = true;
    }

    /**
     * Этот метод должен выполняться в запущеной задаче.
     */
    protected abstract void execute();
}
