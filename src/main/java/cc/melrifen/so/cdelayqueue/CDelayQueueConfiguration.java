/*
 * Registers the delay-queue beans. It builds a callback thread pool from the threadPool settings,
 * unless the context already holds a ThreadPoolTaskExecutor. When c-delay-queue.type is "jvm" or
 * unset, the nested configuration creates a JvmDelayQueue from the jvm settings and whichever
 * executor the context ends up with. The queue starts its own consumer thread once Spring has
 * built it.
 */
package cc.melrifen.so.cdelayqueue;

import cc.melrifen.so.cdelayqueue.jvm.JvmDelayQueue;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@Import(CDelayQueueConfig.class)
@RequiredArgsConstructor
public class CDelayQueueConfiguration {
    private final CDelayQueueConfig config;

    /**
     * 延迟队列回调线程池
     *
     * @return ThreadPoolTaskExecutor
     */
    @ConditionalOnMissingBean(ThreadPoolTaskExecutor.class)
    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        // Every pool setting is copied from CDelayQueueConfig.threadPool, so property changes take
        // effect only when this bean is created.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(config.getThreadPool().getCorePoolSize());
        executor.setMaxPoolSize(config.getThreadPool().getMaxPoolSize());
        executor.setQueueCapacity(config.getThreadPool().getQueueCapacity());
        executor.setKeepAliveSeconds(config.getThreadPool().getKeepAliveSeconds());
        executor.setThreadNamePrefix(config.getThreadPool().getThreadNamePrefix());
        // Creates the underlying pool from the values set above, so the executor is ready before
        // it is returned.
        executor.initialize();
        return executor;
    }

    /**
     *  JVM 延迟队列实现
     */
    @Configuration
    @RequiredArgsConstructor
    @ConditionalOnProperty(prefix = "c-delay-queue", name = "type", havingValue = "jvm", matchIfMissing = true)
    public static class JvmDelayQueueConfiguration {
        /**
         * The executor injected here is either the one built above or one already defined
         * elsewhere in the context.
         */
        @Bean
        public IDelayQueue delayQueue(CDelayQueueConfig config, ThreadPoolTaskExecutor taskExecutor) {
            return new JvmDelayQueue(config.getJvm(), taskExecutor);
        }
    }
}
