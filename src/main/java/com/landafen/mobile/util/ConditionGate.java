/*
 * Lets threads block at a shared monitor. awaitDone returns at once while the gate is unarmed or
 * finished; otherwise it waits until release or finish wakes it.
 */
package com.landafen.mobile.util;

/**
 * A gate that work waits at: it starts open, arm() closes it, release() opens it again, and
 * finish() lets every waiter through for good.
 */
public class ConditionGate {

    private boolean armed = false;
    private boolean finished = false;

    public synchronized void awaitDone() throws InterruptedException {
        // A loop, not an if, so a spurious wakeup, or a release followed by a new arm, sends the
        // waiter back to wait.
        while (armed && !finished) {
            wait();
        }
    }

    public synchronized void arm() {
        // No notify is needed: arming only makes later or looping waits block.
        armed = true;
    }

    public synchronized void release() {
        armed = false;
        notifyAll();
    }

    public synchronized void finish() {
        // finished is never reset, so after this awaitDone never blocks again.
        finished = true;
        notifyAll();
    }

    public synchronized boolean isFinished() {
        return finished;
    }
}
