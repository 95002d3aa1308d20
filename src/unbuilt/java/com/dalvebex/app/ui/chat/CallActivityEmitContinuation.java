/*
 * Carries the state of a suspended emit call made on outer. On resumption it keeps the incoming
 * result in a field, flags the label and calls outer.emit again with a null value and itself as
 * the continuation.
 */
package com.dalvebex.app.ui.chat;

import com.dalvebex.app.ui.call.CallActivity$onCreate$2$1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CallActivityEmitContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final CallActivity$onCreate$2$1 outer;

    public CallActivityEmitContinuation(CallActivity$onCreate$2$1 outer, Continuation continuation) {
        super(continuation);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells emit that it is being resumed rather than called fresh.
        label |= Integer.MIN_VALUE;
        return outer.emit(null, this);
    }
}
