/*
 * Posts a source string through RequestHandler when run and keeps the response for other threads.
 */
package io.yunba.android.task;

final class ResultTask implements Runnable {
    private String source;
    private String result;

    public ResultTask(String source) {
        this.source = source;
    }

    /**
     * Accessors share this task's lock, so another thread reading the result sees what run stored.
     */
    private synchronized void setResult(String result) {
        this.result = result;
    }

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
