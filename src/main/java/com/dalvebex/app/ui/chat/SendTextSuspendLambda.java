/*
 * Runs one send of a text message as a resumable coroutine step. invoke builds a fresh copy bound
 * to the given continuation and starts it. invokeSuspend then calls the chat repository's sendText
 * with the model's peer user id and the stored text. The boolean label records that this call was
 * made, so a resume after suspension only rethrows any failure and finishes with Unit.
 */
package com.dalvebex.app.ui.chat;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Suspend block that sends a text message to the chat's peer. */
public final class SendTextSuspendLambda extends SuspendLambda implements Function1<Object, Object> {
    public boolean label;
    public final ChatViewModel model;
    public final String text;

    public SendTextSuspendLambda(ChatViewModel model, String text, Continuation continuation) {
        super(1, continuation);
        this.model = model;
        this.text = text;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new SendTextSuspendLambda(model, text, continuation);
    }

    @Override
    public final Object invoke(Object continuation) {
        return ((SendTextSuspendLambda) create((Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        if (label) {
            // Resumed after sendText suspended.
            ResultKt.throwOnFailure(result);
            return Unit.INSTANCE;
        }
        ResultKt.throwOnFailure(result);
        // Set before calling sendText so that, if the call suspends, the resume takes the first
        // branch instead of sending the text a second time.
        label = true;
        if (model.getChatRepository().sendText(model.getPeerUserId(), text, this) == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        return Unit.INSTANCE;
    }
}
