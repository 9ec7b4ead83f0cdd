package cc.melrifen.so.cdelayqueue;

import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Every overload delegates to the four-argument addTask, so implementations supply only that and
 * getDefaultDelayMs.
 */
public interface IDelayQueue {

    /**
     * 获取默认延迟时间
     *
     * @return 毫秒
     */
    long getDefaultDelayMs();

    /**
     * 使用随机KEY添加延迟任务，使用配置文件中的延迟时间
     *
     * @param callback 回调任务(key, payload)
     */
    default void addTask(BiConsumer<String, String> callback) {
        addTask(getDefaultDelayMs(), callback);
    }

    /**
     * 添加延迟任务，使用配置文件中的延迟时间
     *
     * @param key      延迟键
     * @param callback 回调任务(key, payload)
     */
    default void addTask(String key, BiConsumer<String, String> callback) {
        // No payload: the callback receives null as its second argument.
        addTask(key, null, getDefaultDelayMs(), callback);
    }

    /**
     * 使用随机KEY添加延迟任务
     *
     * @param delayMs  延迟时间(毫秒)
     * @param callback 回调任务(key, payload)
     */
    default void addTask(long delayMs, BiConsumer<String, String> callback) {
        // The generated key is not returned, so a later call cannot refresh this task by key.
        addTask(UUID.randomUUID().toString(), null, delayMs, callback);
    }

    /**
     * 添加延迟任务
     *
     * @param key      延迟键
     * @param delayMs  延迟时间(毫秒)
     * @param callback 回调任务(key, payload)
     */
    default void addTask(String key, long delayMs, BiConsumer<String, String> callback) {
        addTask(key, null, delayMs, callback);

    }

    /**
     * 添加延迟任务，使用配置文件中的延迟时间
     *
     * @param key      延迟键
     * @param payload  负载
     * @param callback 回调任务(key, payload)
     */
    default void addTask(String key, String payload, BiConsumer<String, String> callback) {
        addTask(key, payload, getDefaultDelayMs(), callback);
    }

    /**
     * 添加延迟任务
     *
     * @param key      延迟键
     * @param payload  负载
     * @param delayMs  延迟
     * @param callback 回调任务(key, payload)
     */
    void addTask(String key, String payload, long delayMs, BiConsumer<String, String> callback);
}
