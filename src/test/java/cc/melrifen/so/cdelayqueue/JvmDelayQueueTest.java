/*
 * Runs the JVM delay queue inside a Spring Boot context with a 300 ms default delay. It checks
 * firing order and timing, the thread that runs callbacks, replacement of a key that is still
 * waiting, the overloads that fill in delay or key, and argument checks. Callbacks arrive on pool
 * threads, so results are gathered in thread-safe lists, latches or futures before the test thread
 * asserts on them.
 */
package cc.melrifen.so.cdelayqueue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 延迟任务的添加、触发、刷新与参数校验
 */
@SpringBootTest(properties = {"c-delay-queue.type=jvm", "c-delay-queue.jvm.delay-ms=300"})
class JvmDelayQueueTest {
    @Autowired
    private IDelayQueue queue;

    @Test
    void tasksFireAfterDelayInTriggerOrderOnExecutor() throws Exception {
        // Callbacks append from consumer threads, so a copy-on-write list keeps the appends safe.
        List<String> fired = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        long start = System.currentTimeMillis();
        BiConsumer<String, String> callback = (key, payload) -> {
            fired.add(key + "=" + payload + "@" + (System.currentTimeMillis() - start) + "@" + Thread.currentThread().getName());
            done.countDown();
        };
        // "late" is added before "early", so the expected order early then late shows firing
        // follows due time, not insertion order.
        queue.addTask("late", "p-late", 1000, callback);
        queue.addTask("early", "p-early", 300, callback);

        assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
        assertThat(fired.get(0)).startsWith("early=p-early@");
        assertThat(fired.get(1)).startsWith("late=p-late@");
        // Each entry is key=payload@elapsedMs@thread; index 1 is the elapsed time, which must be
        // at least that task's delay.
        assertThat(Long.parseLong(fired.get(0).split("@")[1])).isGreaterThanOrEqualTo(300);
        assertThat(Long.parseLong(fired.get(1).split("@")[1])).isGreaterThanOrEqualTo(1000);
        assertThat(fired).allMatch(entry -> entry.split("@")[2].startsWith("c-dq-consumer-"));
    }

    @Test
    void readdingWaitingKeyRefreshesIt() throws Exception {
        AtomicInteger firstCalls = new AtomicInteger();
        List<String> secondCalls = new CopyOnWriteArrayList<>();
        // The second add of "order" before its 1000 ms delay ends replaces the first: the old
        // callback never runs, and the new one runs once with payload "new".
        queue.addTask("order", "old", 1000, (key, payload) -> firstCalls.incrementAndGet());
        queue.addTask("order", "new", 1000, (key, payload) -> secondCalls.add(key + "=" + payload));

        List<String> racing = new CopyOnWriteArrayList<>();
        // 20000 zero-delay adds of one key race against firing. Earlier ones may fire or be
        // replaced, but no payload may fire twice and the last one, p19999, must fire.
        for (int i = 0; i < 20000; i++) {
            queue.addTask("racing", "p" + i, 0, (key, payload) -> racing.add(payload));
        }

        // 2500 ms is well past the 1000 ms delay, so any task still pending counts as lost.
        Thread.sleep(2500);
        assertThat(firstCalls.get()).isZero();
        assertThat(secondCalls).containsExactly("order=new");
        assertThat(racing).doesNotHaveDuplicates().contains("p19999");
    }

    @Test
    void overloadsUseConfiguredDelayAndRandomKey() throws Exception {
        assertThat(queue.getDefaultDelayMs()).isEqualTo(300);
        long start = System.currentTimeMillis();
        CompletableFuture<Long> keyed = new CompletableFuture<>();
        // The key-and-payload overload takes the configured 300 ms default, so the elapsed time is
        // at least 300.
        queue.addTask("keyed", "p", (key, payload) -> keyed.complete(System.currentTimeMillis() - start));
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        // These overloads have no key argument. The generated keys must be non-blank and differ
        // between the two calls.
        queue.addTask((key, payload) -> first.complete(key));
        queue.addTask(0, (key, payload) -> second.complete(key));

        assertThat(keyed.get(5, TimeUnit.SECONDS)).isGreaterThanOrEqualTo(300);
        assertThat(first.get(5, TimeUnit.SECONDS)).isNotBlank().isNotEqualTo(second.get(5, TimeUnit.SECONDS));
    }

    @Test
    void blankKeyOrNullCallbackIsRefused() {
        // A whitespace-only key counts as blank.
        assertThrows(IllegalArgumentException.class, () -> queue.addTask(" ", "p", 0, (key, payload) -> { }));
        assertThrows(IllegalArgumentException.class, () -> queue.addTask("k", "p", 0, null));
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
