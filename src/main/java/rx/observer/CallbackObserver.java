/*
 * Adapts four callbacks into an Observer that is also its own Disposable, keeping the upstream
 * Disposable in the AtomicReference it extends. The reference also serves as state: once it holds
 * DisposableHelper.DISPOSED, isDisposed is true and onNext, onError and onComplete stop calling
 * their callbacks.
 */
package rx.observer;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.concurrent.atomic.AtomicReference;

import core.Observer;

import disposables.Disposable;

public final class CallbackObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable{

    final functions.Consumer<? super T> onNextConsumer;
    final functions.Consumer<? super Throwable> onErrorConsumer;
    final functions.Action onCompleteAction;
    final functions.Consumer<? super Disposable> onSubscribeConsumer;

    public CallbackObserver(functions.Consumer<? super T> onNextConsumer, functions.Consumer<? super Throwable> onErrorConsumer, functions.Action onCompleteAction, functions.Consumer<? super Disposable> disposableConsumer) {
        this.onNextConsumer = onNextConsumer;
        this.onErrorConsumer = onErrorConsumer;
        this.onCompleteAction = onCompleteAction;
        this.onSubscribeConsumer = disposableConsumer;
    }

    public boolean isDisposed() {
        return get() == helpers.DisposableHelper.DISPOSED;
    }

    @Override
    public void dispose() {
        helpers.DisposableHelper.dispose(this);
    }

    @Override
    public void onSubscribe(Disposable d) {

        // The subscribe callback runs only when setOnce accepts d. If it throws, d is disposed and
        // the error goes to onError, which still runs because the reference holds d, not DISPOSED.
        if (helpers.DisposableHelper.setOnce(this, d)) {

            try {

                onSubscribeConsumer.accept(this);

            } catch (Throwable ex) {

                exceptions.Exceptions.throwIfFatal(ex);

                d.dispose();

                onError(ex);
            }
        }
    }

    @Override
    public void onNext(T t) {
        if (!isDisposed()) {
            try {

                onNextConsumer.accept(t);

            } catch (Throwable ex) {

                exceptions.Exceptions.throwIfFatal(ex);

                get().dispose();

                // Upstream was disposed just above but is still the stored value, so this call is
                // not skipped.
                onError(ex);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        if (!isDisposed()) {

            // Marking DISPOSED before the callback makes any later signal, including a reentrant
            // one, skip its callback; a later error goes straight to RxJavaPlugins.
            lazySet(helpers.DisposableHelper.DISPOSED);

            try {

                onErrorConsumer.accept(e);

            } catch (Throwable ex) {

                exceptions.Exceptions.throwIfFatal(ex);

                // A failing error callback is reported together with the original error as one
                // CompositeException.
                plugins.RxJavaPlugins.onError(new CompositeException(e, ex));
            }

        } else {

            plugins.RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {

            lazySet(helpers.DisposableHelper.DISPOSED);

            try {

                onCompleteAction.run();

            } catch (Throwable ex) {

                exceptions.Exceptions.throwIfFatal(ex);

                plugins.RxJavaPlugins.onError(ex);
            }
        }
    }
}
