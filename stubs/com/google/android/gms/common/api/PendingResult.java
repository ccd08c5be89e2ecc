// Stand-in for Google Play services' PendingResult: the Drive stand-in does its work at once, so
// await() hands back the result that it already holds.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
