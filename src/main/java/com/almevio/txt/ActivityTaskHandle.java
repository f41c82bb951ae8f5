package com.almevio.txt;

/**
 * Marks an object an activity may hold while a task of it is under way.
 */
public interface ActivityTaskHandle {
}
