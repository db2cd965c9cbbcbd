/*
 * Chains a probe after an earlier task: the earlier task's result is ignored, and the stored
 * source is probed on the stored executor with content sniffing turned on.
 */
package app.download;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Executor;

/**
 * Continuation for probing extracted downloads asynchronously.
 */
public final class ProbeContinuation implements Continuation<DownloadItem, Task<DownloadItem>> {
    public final Executor executor;
    public final DownloadItem source;

    public ProbeContinuation(Executor executor, DownloadItem source) {
        this.executor = executor;
        this.source = source;
    }

    @Override
    public Task<DownloadItem> then(Task<DownloadItem> task) {
        return VideoFetcher.probeSource(executor,source, true);
    }

}
