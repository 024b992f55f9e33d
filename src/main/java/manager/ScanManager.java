/*
 * A process-wide singleton that holds at most one scan-result listener; setting a new one replaces
 * the old. getScanResultListener and getScanCallback return the same field. getResultHandler wraps
 * that field in a lambda that reads it when called, so it forwards to whichever listener is
 * current at that moment.
 */
package manager;

/**
 * Where the scan screens hand their result: the listener the caller registered before starting a
 * scanner. The scanners reach it under three names.
 */
public class ScanManager {

    public interface ScanResultListener {
        void onScanResult(String result);
    }

    public interface ResultHandler {
        void onResult(String result);
    }

    private static final ScanManager INSTANCE = new ScanManager();

    private ScanResultListener scanResultListener;

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public void setScanResultListener(ScanResultListener listener) {
        scanResultListener = listener;
    }

    public ScanResultListener getScanResultListener() {
        return scanResultListener;
    }

    public ScanResultListener getScanCallback() {
        return scanResultListener;
    }

    public ResultHandler getResultHandler() {
        // The field is read with no null check, so a listener has to be set before the handler is
        // called.
        return result -> scanResultListener.onScanResult(result);
    }
}
