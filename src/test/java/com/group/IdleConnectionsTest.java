package com.group;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

class IdleConnectionsTest {

    /** A pool to the local Redis holding idle connections, over its maxIdle of 10 (as after a burst). */
    static JedisPool pool(int idle) {
        JedisPoolConfig c = new JedisPoolConfig();
        c.setMaxTotal(50);
        c.setMaxIdle(10);
        c.setMinIdle(0);
        JedisPool p = new JedisPool(c, "127.0.0.1", 6379);
        p.addObjects(idle);
        assertEquals(idle, p.getNumIdle());
        return p;
    }

    /** 25 idle connections are brought down to 10 by borrow-and-return, none kept active, figures printed. */
    @Test
    void bringsIdleDownToTen() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        try (JedisPool p = pool(25)) {
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            MainServer.cleanIdleConnectionsByBorrowAndReturn(p);
            System.setOut(out);
            assertEquals(10, p.getNumIdle());
            assertEquals(0, p.getNumActive());
        } finally {
            System.setOut(out);
        }
        String s = buf.toString(StandardCharsets.UTF_8);
        assertTrue(s.contains("清理前 - 空闲: 25, 活跃: 0") && s.contains("清理后 - 空闲: 10, 活跃: 0")
                && s.contains("共清理了 15 个空闲连接"), s);
    }

    /** Rule: at 20 idle connections nothing is borrowed. */
    @Test
    void leavesTwentyIdleAlone() {
        try (JedisPool p = pool(20)) {
            MainServer.cleanIdleConnectionsByBorrowAndReturn(p);
            assertEquals(20, p.getNumIdle());
        }
    }
}
