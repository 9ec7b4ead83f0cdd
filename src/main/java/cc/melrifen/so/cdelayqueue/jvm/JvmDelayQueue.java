/*
 * Schedules delayed callbacks in memory. addTask records each task under its key in taskMap and in
 * a DelayQueue, and adding a key that is still pending reschedules the same task object. One
 * daemon thread, started from afterPropertiesSet, blocks on take, unmaps the due task and hands
 * its callback to the thread pool. Pending tasks exist only in this process.
 */
package cc.melrifen.so.cdelayqueue.jvm;

import cc.melrifen.so.cdelayqueue.CDelayQueueConfig;
import cc.melrifen.so.cdelayqueue.DelayedTask;
import cc.melrifen.so.cdelayqueue.IDelayQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class JvmDelayQueue implements IDelayQueue, InitializingBean {
    /**
     * 延迟队列
     */
    private final DelayQueue<DelayedTask> queue = new DelayQueue<>();
    /**
     * Task映射
     */
    private final Map<String, DelayedTask> taskMap = new ConcurrentHashMap<>();

    /**
     * 队列配置
     */
    private final CDelayQueueConfig.JvmDelayQueueConfig config;

    /**
     * 任务执行线程池
     */
    private final ThreadPoolTaskExecutor executor;

    @Override
    public long getDefaultDelayMs() {
        return config.getDelayMs();
    }

    @Override
    public void afterPropertiesSet() {
        // Calling startConsumer again would start a second consumer thread competing for the same
        // queue.
        startConsumer();
    }

    /**
     * 添加延迟任务
     *
     * @param key      延迟键（若重复则进行刷新）
     * @param payload  负载
     * @param delayMs  延迟
     * @param callback 回调任务(key, payload)
     */
    @Override
    public void addTask(String key, String payload, long delayMs, BiConsumer<String, String> callback) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("key不能为空");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback不能为空");
        }

        // Computed from the moment of the call: now 10000 and delayMs 3000 give 13000. A delay of
        // zero or less is due at once.
        long newTriggerTime = System.currentTimeMillis() + delayMs;
        // Serializes the lookup, removal and reinsertion against other addTask calls. The consumer
        // does not take this lock and relies on queue.remove instead.
        synchronized (this) {
            DelayedTask existing = taskMap.get(key);
            // remove succeeds only while the task is still queued. If the consumer has already
            // taken it, a new task replaces the map entry, so the old callback still fires and the
            // new one is scheduled as well.
            if (existing != null && queue.remove(existing)) {
                // These fields change only while the task is out of the queue, because the queue
                // orders tasks by their trigger time at insertion.
                existing.setPayload(payload);
                existing.setTriggerTime(newTriggerTime);
                existing.setCallback(callback);
                queue.put(existing);
                log.debug("刷新延迟任务: key={}, delayMs={}, count={}", key, delayMs, queue.size());

            } else {
                DelayedTask task = new DelayedTask(key, payload, newTriggerTime, callback);
                taskMap.put(key, task);
                queue.put(task);
                log.debug("新增延迟任务: key={}, delayMs={}, count={}", key, delayMs, queue.size());
            }
        }
    }

    /**
     * 启动延迟队列消费者
     */
    public void startConsumer() {
        Thread t = new Thread(() -> {
            while (!Thread.interrupted()) {
                try {
                    DelayedTask task = queue.take();
                    // The two-argument remove leaves the map alone if addTask has already stored a
                    // newer task under the same key.
                    taskMap.remove(task.getKey(), task);

                    BiConsumer<String, String> cb = task.getCallback();
                    if (cb != null) {
                        try {
                            log.debug("延迟任务消费: key={}, payload={}, count={}", task.getKey(), task.getPayload(), queue.size());
                            // The catch below covers only the hand-off, for example the pool
                            // rejecting the task. An exception thrown by the callback happens on
                            // the pool thread, outside this try.
                            executor.execute(() -> {
                                long start = System.currentTimeMillis();
                                log.debug("延迟任务回调开始: key={}, payload={}", task.getKey(), task.getPayload());
                                cb.accept(task.getKey(), task.getPayload());
                                log.debug("延迟任务回调完成: key={}, cost={}ms", task.getKey(), (System.currentTimeMillis() - start));
                            });

                        } catch (Exception ex) {
                            log.error("延迟任务执行异常: key={}, payload={}, count={}", task.getKey(), task.getPayload(), queue.size(), ex);
                        }
                        continue;
                    }

                    // Reached only when the task has no callback.
                    log.debug("延迟任务触发: key={}, payload={}, count={}", task.getKey(), task.getPayload(), queue.size());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the loop condition sees it and the
                    // thread exits.
                    Thread.currentThread().interrupt();
                }
            }
        }, "c-dq-daemon");

        // As a daemon, this thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }
}
