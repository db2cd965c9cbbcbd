package app.migration;

import c.i_2;
import c.s;

public final class ImportCallback implements i_2 {
    private final Runnable runnable;

    public ImportCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final Object a(s task) {
        return MigrationHelper.handleImportResult(this.runnable, task);
    }
}
