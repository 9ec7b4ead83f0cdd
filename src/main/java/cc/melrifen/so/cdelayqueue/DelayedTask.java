/*
 * Holds a key, payload, callback and absolute trigger time, in epoch milliseconds, for a
 * java.util.concurrent.DelayQueue. The queue releases the task once getDelay drops to zero or
 * below, and keeps pending tasks ordered by trigger time. Payload, trigger time and callback are
 * mutable so that a pending entry can be rescheduled in place.
 */
package cc.melrifen.so.cdelayqueue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;

/**
 * 延迟任务包装类
 */
@Getter
@Setter
public class DelayedTask implements Delayed {
    private final String key;
    private String payload;
    private long triggerTime;
    private BiConsumer<String, String> callback;

    public DelayedTask(String key, String payload, long triggerTime, BiConsumer<String, String> callback) {
        this.key = key;
        this.payload = payload;
        this.triggerTime = triggerTime;
        this.callback = callback;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Remaining time counted from now: a trigger of 13000 at a current time of 10000 gives
        // 3000 ms, and the value turns negative once the time has passed.
        return unit.convert(triggerTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        // Orders tasks by trigger time, earliest first. The cast means only DelayedTask instances
        // may be compared.
        return Long.compare(this.triggerTime, ((DelayedTask) o).triggerTime);
    }
}
