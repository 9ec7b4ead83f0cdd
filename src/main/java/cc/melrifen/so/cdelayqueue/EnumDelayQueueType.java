/*
 * Lists the selectable delay-queue backends; JVM is the only one.
 */
package cc.melrifen.so.cdelayqueue;

public enum EnumDelayQueueType {
    JVM
}
