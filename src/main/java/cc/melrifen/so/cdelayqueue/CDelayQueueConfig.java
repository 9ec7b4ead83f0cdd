/*
 * Binds the properties under the "c-delay-queue" prefix into nested settings: which queue backend
 * to use, how the callback thread pool is sized, and the default delay for the JVM queue. Each
 * field keeps its initial value when its property is absent.
 */
package cc.melrifen.so.cdelayqueue;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "c-delay-queue")
public class CDelayQueueConfig {
    private EnumDelayQueueType type = EnumDelayQueueType.JVM;
    private ThreadPoolConfig threadPool = new ThreadPoolConfig();
    private JvmDelayQueueConfig jvm = new JvmDelayQueueConfig();

    @Getter
    @Setter
    public static class ThreadPoolConfig {
        private int corePoolSize = 1;
        private int maxPoolSize = Integer.MAX_VALUE;
        /**
         * With a queue this large, the executor queues extra callbacks instead of growing past
         * corePoolSize, so maxPoolSize is in practice never reached.
         */
        private int queueCapacity = Integer.MAX_VALUE;
        private int keepAliveSeconds = 60;
        private String threadNamePrefix = "c-dq-consumer-";
    }

    @Getter
    @Setter
    public static class JvmDelayQueueConfig {
        /**
         * Used by the addTask overloads that take no delay.
         */
        private long delayMs = 3000L;
    }
}
