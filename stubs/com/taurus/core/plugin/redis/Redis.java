// Stand-in for the com.taurus framework (not available): named Redis pools. Redis.use(name) is the handle of the
// pool whose URL is the setting "redis.<name>" (Redis.use() = the pool named by "redis.default"); each handle
// method borrows a Jedis from the pool and gives it back.
package com.taurus.core.plugin.redis;

import com.taurus.core.util.Config;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Redis {
    private static final Map<String, Redis> HANDLES = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(String name) {
        String url = Config.get("redis." + name);
        if (url == null) {
            throw new IllegalArgumentException("no setting redis." + name);
        }
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(128);
        config.setMaxIdle(128);
        pool = new JedisPool(config, URI.create(url));
    }

    public static Redis use() {
        return use(Config.get("redis.default"));
    }

    public static Redis use(String name) {
        return HANDLES.computeIfAbsent(name, Redis::new);
    }

    public JedisPool getPool() {
        return pool;
    }

    /** A pooled connection; the caller closes it. */
    public Jedis getJedis() {
        return pool.getResource();
    }

    public String get(String key) {
        try (Jedis j = pool.getResource()) {
            return j.get(key);
        }
    }

    public String set(String key, String value) {
        try (Jedis j = pool.getResource()) {
            return j.set(key, value);
        }
    }

    public Long expire(String key, int seconds) {
        try (Jedis j = pool.getResource()) {
            return j.expire(key, seconds);
        }
    }

    public Long publish(String channel, String message) {
        try (Jedis j = pool.getResource()) {
            return j.publish(channel, message);
        }
    }

    public String hget(String key, String field) {
        try (Jedis j = pool.getResource()) {
            return j.hget(key, field);
        }
    }

    public Long hset(String key, String field, String value) {
        try (Jedis j = pool.getResource()) {
            return j.hset(key, field, value);
        }
    }

    public Long hincrBy(String key, String field, long value) {
        try (Jedis j = pool.getResource()) {
            return j.hincrBy(key, field, value);
        }
    }

    public String hmset(String key, Map<String, String> hash) {
        try (Jedis j = pool.getResource()) {
            return j.hmset(key, hash);
        }
    }

    public List<String> hmget(String key, String... fields) {
        try (Jedis j = pool.getResource()) {
            return j.hmget(key, fields);
        }
    }

    public Map<String, String> hgetAll(String key) {
        try (Jedis j = pool.getResource()) {
            return j.hgetAll(key);
        }
    }

    public Set<String> zrangeByScore(String key, double min, double max) {
        try (Jedis j = pool.getResource()) {
            return j.zrangeByScore(key, min, max);
        }
    }

    public Long zadd(String key, double score, String member) {
        try (Jedis j = pool.getResource()) {
            return j.zadd(key, score, member);
        }
    }

    public Long scard(String key) {
        try (Jedis j = pool.getResource()) {
            return j.scard(key);
        }
    }

    public String spop(String key) {
        try (Jedis j = pool.getResource()) {
            return j.spop(key);
        }
    }

    public Long sadd(String key, String... members) {
        try (Jedis j = pool.getResource()) {
            return j.sadd(key, members);
        }
    }

    public Set<String> smembers(String key) {
        try (Jedis j = pool.getResource()) {
            return j.smembers(key);
        }
    }

    public Boolean sismember(String key, String member) {
        try (Jedis j = pool.getResource()) {
            return j.sismember(key, member);
        }
    }

    public String rpop(String key) {
        try (Jedis j = pool.getResource()) {
            return j.rpop(key);
        }
    }

    public Long lpush(String key, String... values) {
        try (Jedis j = pool.getResource()) {
            return j.lpush(key, values);
        }
    }
}
