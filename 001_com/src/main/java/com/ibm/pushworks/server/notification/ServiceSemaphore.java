/*
 * Lets one caller impose a pause on sending, which other callers either wait out or decline.
 * setTimeout sets a latch and an end time, sleeps until that time, then releases the latch.
 * canSend passes at once when no latch is set, refuses when more than maxWaitSec remain, and
 * otherwise waits on the latch.
 */
package com.ibm.pushworks.server.notification;

import java.util.concurrent.CountDownLatch;

public class ServiceSemaphore {
    private int maxWaitSec;

    private CountDownLatch latch;
    private long timeoutEnd;

    public ServiceSemaphore(int maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
    }

    public boolean canSend() {
        CountDownLatch theLatch;
        long theEnd;

        synchronized (this) {
            theLatch = latch;
            theEnd = timeoutEnd;
        }

        if (theLatch != null) {
            // With maxWaitSec 10 and a 30-second pause, a call 5 seconds in sees 25 seconds left
            // and returns false, while one 22 seconds in waits about 8 seconds and returns true.
            if (theEnd - System.currentTimeMillis() > maxWaitSec * 1000) {
                return false;
            }
            try {
                theLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;
    }

    public void setTimeout(int timeoutSec) {
        if (timeoutSec <= 0) {
            throw new IllegalArgumentException("Timeout value is negative: " + timeoutSec);
        }

        synchronized (this) {
            // A pause already running is left as is, so a second call returns at once without
            // extending the end time.
            if (latch == null || latch.getCount() == 0) {
                latch = new CountDownLatch(1);
                timeoutEnd = System.currentTimeMillis() + timeoutSec * 1000;
            } else {
                return;
            }
        }

        boolean interrupted = false;
        long remaining;
        while ((remaining = timeoutEnd - System.currentTimeMillis()) > 0) {
            try {
                // An interrupt does not cut the pause short; it is remembered and restored after
                // the latch is released.
                Thread.sleep(Math.max(0, remaining));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        latch.countDown();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
