/*
 * A gate that starts closed and stays open once opened. Threads calling await block until some
 * thread calls open, and any await after that returns at once.
 */
package com.elderex.obfuscated;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class OneShotLatch {
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private boolean opened = false;

    public final void open() {
        lock.lock();
        try {
            if (!opened) {
                opened = true;
                condition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void await() {
        lock.lock();
        try {
            // The flag is rechecked after every wakeup, so a spurious or interrupt-caused return
            // from condition.await goes back to waiting.
            while (!opened) {
                try {
                    condition.await();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
