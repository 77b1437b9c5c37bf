package com.quarano.vega.utils.rx;

import rx.Scheduler;

/**
 * The schedulers repositories and screens subscribe and observe on.
 */
public interface BaseSchedulerProvider {
    Scheduler computation();

    Scheduler io();

    Scheduler ui();
}
