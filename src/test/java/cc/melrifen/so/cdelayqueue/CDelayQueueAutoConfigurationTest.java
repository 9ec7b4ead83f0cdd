/*
 * Checks that the starter's auto-configuration picks the delay queue implementation and thread
 * pool from c-delay-queue properties. It also checks that an application-defined
 * ThreadPoolTaskExecutor bean runs callbacks instead of the starter's pool. Each test builds a
 * fresh context from the shared runner, adding properties or extra configuration only for that
 * case.
 */
package cc.melrifen.so.cdelayqueue;

import cc.melrifen.so.cdelayqueue.jvm.JvmDelayQueue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 通过 Spring Boot 自动配置加载启动器
 */
class CDelayQueueAutoConfigurationTest {
    /**
     * Each run() starts and closes its own context, so property values and extra configuration do
     * not leak between tests.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(App.class);

    @Test
    void jvmTypeGivesJvmDelayQueueAndConfiguredExecutor() {
        // The pool size and name prefix are set to non-default values, so the assertions show the
        // properties reached the ThreadPoolTaskExecutor bean.
        runner.withPropertyValues("c-delay-queue.type=jvm",
                        "c-delay-queue.thread-pool.core-pool-size=3",
                        "c-delay-queue.thread-pool.thread-name-prefix=test-pool-")
                .run(context -> {
                    assertThat(context).getBean(IDelayQueue.class).isInstanceOf(JvmDelayQueue.class);
                    ThreadPoolTaskExecutor executor = context.getBean(ThreadPoolTaskExecutor.class);
                    assertThat(executor.getCorePoolSize()).isEqualTo(3);
                    assertThat(executor.getThreadNamePrefix()).isEqualTo("test-pool-");
                });
    }

    @Test
    void noTypeDefaultsToJvmQueue() {
        // With no c-delay-queue.type property the starter still supplies the JVM implementation.
        runner.run(context -> assertThat(context).getBean(IDelayQueue.class).isInstanceOf(JvmDelayQueue.class));
    }

    @Test
    void applicationExecutorRunsCallbacks() {
        // Adds a user ThreadPoolTaskExecutor bean alongside auto-configuration.
        runner.withUserConfiguration(UserExecutorConfig.class)
                .withPropertyValues("c-delay-queue.type=jvm")
                .run(context -> {
                    CompletableFuture<String> thread = new CompletableFuture<>();
                    context.getBean(IDelayQueue.class)
                            .addTask("k", 0, (key, payload) -> thread.complete(Thread.currentThread().getName()));
                    // A "user-pool-" thread name shows the callback ran on the application's
                    // executor. The 5-second timeout turns a callback that never runs into a
                    // failure instead of a hang.
                    assertThat(thread.get(5, TimeUnit.SECONDS)).startsWith("user-pool-");
                });
    }

    /**
     * Enables auto-configuration, so the starter's beans come from its auto-configuration classes
     * rather than being declared here.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Its only bean's thread name prefix identifies which executor ran a callback.
     */
    @Configuration
    static class UserExecutorConfig {
        @Bean
        ThreadPoolTaskExecutor userExecutor() {
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setThreadNamePrefix("user-pool-");
            return executor;
        }
    }
}
