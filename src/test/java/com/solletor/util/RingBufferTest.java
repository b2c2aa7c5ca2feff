package com.solletor.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class RingBufferTest {

    @Test
    void listsNewestFirstAndDropsTheOldestWhenFull() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        buffer.addAll(List.of(1, 2));
        buffer.push(3);
        buffer.push(4);

        assertThat(buffer.list()).containsExactly(4, 3, 2);
        buffer.list().clear();
        assertThat(buffer.list()).hasSize(3);
    }
}
