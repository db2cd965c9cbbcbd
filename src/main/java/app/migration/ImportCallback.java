/*
 * Bolts continuation that hands the finished import task and the stored runnable to
 * MigrationHelper.handleImportResult, so the runnable runs only after a successful import.
 */
package app.migration;

import bolts.Continuation;
import bolts.Task;

public final class ImportCallback implements Continuation<Boolean, Object> {
    private final Runnable runnable;

    public ImportCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final Object then(Task<Boolean> task) {
        return MigrationHelper.handleImportResult(this.runnable, task);
    }
}
