package com.calvetro.mpp.common;

/**
 * A command made of several server calls. Listeners receive it through
 * ISupportProgress.onCommandCompleted / onCommandError.
 */
public interface ISupportSupercall {
}
