/*
 * Starts a Spring Boot app that turns each plain key=payload argument into a delayed task on the
 * injected IDelayQueue. It blocks until every distinct key has called back, then exits with the
 * context's exit code.
 */
package cc.melrifen.so.example;

import cc.melrifen.so.cdelayqueue.IDelayQueue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例：每个参数 key=payload 添加一个延迟任务，所有不同的 key 都回调后退出
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Bean
    public CommandLineRunner runner(IDelayQueue delayQueue) {
        return args -> {
            // Arguments starting with "--" are left to Spring, and the split limit of 2 keeps any
            // later '=' in the payload, so "a=b=c" becomes key "a" and payload "b=c".
            List<String[]> tasks = Arrays.stream(args)
                    .filter(arg -> !arg.startsWith("--") && arg.contains("="))
                    .map(arg -> arg.split("=", 2))
                    .toList();
            // The latch counts distinct keys, not tasks, because re-adding a waiting key replaces
            // it and only one callback fires per key. With no tasks the count is zero and await
            // returns at once.
            CountDownLatch latch = new CountDownLatch((int) tasks.stream().map(task -> task[0]).distinct().count());
            for (String[] task : tasks) {
                delayQueue.addTask(task[0], task[1], (key, payload) -> {
                    System.out.printf("回调: thread=%s, key=%s, payload=%s%n", Thread.currentThread().getName(), key, payload);
                    latch.countDown();
                });
            }
            // Blocks the runner so the context is not closed and the process does not exit before
            // the callbacks arrive.
            latch.await();
        };
    }
}
