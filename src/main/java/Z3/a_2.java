/*
 * Keeps disposables in one list, and every method is synchronized on the instance so that calls
 * from different threads never interleave. remove drops an entry and disposes it, while delete
 * only drops it and leaves it running.
 */
package Z3;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's subscriptions: add adds one, f counts them, e purges those already disposed.
 */
public class a_2 implements DisposableContainer {

    /**
     * Duplicates are kept: a disposable added twice counts twice in f, and remove or delete take
     * out only the first copy.
     */
    private final List<Disposable> disposables = new ArrayList<>();

    @Override
    public synchronized boolean add(Disposable disposable) {
        return disposables.add(disposable);
    }

    @Override
    public synchronized boolean remove(Disposable disposable) {
        if (disposables.remove(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean delete(Disposable disposable) {
        return disposables.remove(disposable);
    }

    public synchronized int f() {
        return disposables.size();
    }

    public synchronized void e() {
        disposables.removeIf(Disposable::isDisposed);
    }
}
