// Stand-in for the com.taurus framework (not available): a lock in Redis on a key, over the caller's connection.
// lock() sets "lock:<key>" to a token of its own (SET NX PX), retrying until it gets it; the entry expires after
// EXPIRE_MS so that a holder that died cannot block others for ever. unlock() releases it (only if this lock holds
// it) and closes the connection; unlock(false) releases it and leaves the connection open.
package com.taurus.core.plugin.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

import java.util.Collections;
import java.util.UUID;

public class RedisLock {
    private static final long EXPIRE_MS = 10000;
    private static final long RETRY_MS = 5;
    private static final String RELEASE =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    private final String lockKey;
    private final Jedis jedis;
    private final String token = UUID.randomUUID().toString();
    private boolean locked;

    public RedisLock(String key, Jedis jedis) {
        this.lockKey = "lock:" + key;
        this.jedis = jedis;
    }

    /** Blocks until the lock is taken. */
    public void lock() {
        SetParams params = SetParams.setParams().nx().px(EXPIRE_MS);
        while (!"OK".equals(jedis.set(lockKey, token, params))) {
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for " + lockKey, e);
            }
        }
        locked = true;
    }

    /** Releases the lock (if held) and closes the connection. */
    public void unlock() {
        unlock(true);
    }

    /** Releases the lock (if held); closes the connection only when close is true. */
    public void unlock(boolean close) {
        try {
            if (locked) {
                locked = false;
                jedis.eval(RELEASE, Collections.singletonList(lockKey), Collections.singletonList(token));
            }
        } finally {
            if (close) {
                jedis.close();
            }
        }
    }
}
