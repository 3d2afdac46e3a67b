package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import st.brothas.mtgoxwidget.app.logger.Logger;

/**
 * Base of every loader: loads in the background when started, keeps the last result to deliver
 * again, and hands each result it no longer holds to releaseResources.
 */
public abstract class AbstractLoader<T> extends AsyncTaskLoader<T> {

    protected Logger logger = Logger.getInstance();

    private T data;

    public AbstractLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T newData) {
        if (isReset()) {
            releaseResources(newData);
            return;
        }
        T oldData = data;
        data = newData;
        if (isStarted()) {
            super.deliverResult(newData);
        }
        if (oldData != null && oldData != newData) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T canceledData) {
        super.onCanceled(canceledData);
        releaseResources(canceledData);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (data != null) {
            releaseResources(data);
            data = null;
        }
    }

    /**
     * Frees what a result holds, such as a cursor; nothing by default.
     */
    protected void releaseResources(T data) {
    }
}
