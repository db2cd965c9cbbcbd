/*
 * Generic one-method callback that delivers a result of type Result.
 */
package app.media;

public interface ResultCallback<Result> {
    void onResult(Result result);
}
