/*
 * Namespace for frame-rate helpers; Counter divides a count by running time and moves its start
 * forward by each paused span.
 */
package cattura.utils.time;

import java.util.concurrent.TimeUnit;

public final class FPS {
    private FPS() {}

    public static final class VO {
        private VO() {}

        /**
         * Counts increments per time unit of running time; paused time is left out.
         */
        public static final class Counter {
            private long _count;
            private long _startNs = System.nanoTime();
            private long _pausedAtNs;
            private boolean _paused;

            public synchronized void startInNs(long delayNs) {
                _count = 0;
                _startNs = System.nanoTime() + delayNs;
                _pausedAtNs = _startNs;
            }

            public synchronized void increment(int count) {
                _count += count;
            }

            public synchronized void pause() {
                if(!_paused) _pausedAtNs = System.nanoTime();
                _paused = true;
            }

            public synchronized void resume() {
                // Shifting the start by the paused span takes that span out of running time; e.g.
                // start at 0 s, pause at 2 s and resume at 5 s leave the start at 3 s.
                if(_paused) _startNs += System.nanoTime() - _pausedAtNs;
                _paused = false;
            }

            public synchronized double getCountPerUnit(TimeUnit unit) {
                final long runningNs = (_paused ? _pausedAtNs : System.nanoTime()) - _startNs;
                // E.g. 60 increments over 2 s of running time in SECONDS give 60 * 1e9 / 2e9 = 30;
                // max(1, ...) keeps the divisor from being zero.
                return _count * (double) unit.toNanos(1) / Math.max(1, runningNs);
            }
        }
    }
}
