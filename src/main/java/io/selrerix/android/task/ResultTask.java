package io.selrerix.android.task;

final class ResultTask implements Runnable {
    private String source;
    private String result;

    public ResultTask(String str) {
        this.source = str;
    }

    private synchronized void setResult(String str) {
        this.result = str;
    }

    /**
     * Null until run completes, or for good if the request throws; synchronized so the worker
     * thread's write is visible here.
     */
    public final synchronized String getResult() {
        return this.result;
    }

    @Override
    public final void run() {
        try {
            setResult(RequestHandler.postRequest(this.source));
        } catch (Exception e) {
            // on failure the result stays unset
        }
    }
}
