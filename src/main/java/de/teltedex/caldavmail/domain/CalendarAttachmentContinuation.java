/*
 * Records the progress of a suspended getCalendarAttachment call on a ReaderFilesCloudService. On
 * resumption, invokeSuspend stores the delivered value and calls that method again with this
 * object.
 */
package de.teltedex.caldavmail.domain;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class CalendarAttachmentContinuation extends ContinuationImpl {
    final ReaderFilesCloudService owner;
    Object spilled0;
    Object spilled1;
    /**
     * Set by invokeSuspend to the value delivered on resumption, before getCalendarAttachment is
     * re-entered.
     */
    Object result;
    int label;

    CalendarAttachmentContinuation(ReaderFilesCloudService owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        result = value;
        // Sets the high bit so getCalendarAttachment resumes from its saved state.
        label |= Integer.MIN_VALUE;
        return owner.getCalendarAttachment(null, null, this);
    }
}
