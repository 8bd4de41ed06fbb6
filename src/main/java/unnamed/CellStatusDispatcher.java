/*
 * Fans each CellStatusUpdate out to every registered callback in registration order. The single
 * instance is created on the first getInstance call, and this class offers no way to remove a
 * callback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 格子主动上报状态的分发器 Singleton，在主线程分发
 */
public class CellStatusDispatcher {

    public interface StatusCallback {
        void onCellStatusUpdate(CellStatusUpdate status);
    }

    private static CellStatusDispatcher instance;

    private final List<StatusCallback> callbacks = new ArrayList<>();

    public static CellStatusDispatcher getInstance() {
        if (instance == null) {
            instance = new CellStatusDispatcher();
        }
        return instance;
    }

    public void addStatusCallback(StatusCallback callback) {
        // Duplicates are kept, so a callback added twice receives every update twice.
        callbacks.add(callback);
    }

    public void dispatch(CellStatusUpdate status) {
        for (StatusCallback callback : callbacks) {
            callback.onCellStatusUpdate(status);
        }
    }
}
