/*
 * Boots the group web extension: it puts the group, group/room and group/log route prefixes behind
 * one interceptor, loads three Redis Lua scripts at start and keeps their SHA digests in the
 * static lua_map, and runs two background loops that create and update robot rooms. initJob
 * separately schedules two Quartz cron jobs of the same job class, and onStop interrupts the loops
 * and shuts that scheduler down. A static helper borrows, pings and returns pooled Jedis
 * connections, printing pool counts before and after.
 */
package com.group;

import com.group.controller.GroupController;
import com.group.controller.GroupLogController;
import com.group.controller.GroupRoomController;
import com.group.job.UpdateRobotRoomJob;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class MainServer extends Extension {

    private ScheduledThreadPoolExecutor timeScheduler;
    private Scheduler schedrobot;
    private Thread createRobotRoomThread, updateRobotRoomThread;
    private static final String WEB_CONFIG_KEY = "web_config";
    private static final String FORCE_VER_KEY = "force_ver";

    /**
     * Static, so it is shared across instances; onStart fills it under the keys mgr, take_hp and
     * bank_hp, each mapped to the SHA that scriptLoad returned.
     */
    public static Map<String, String> lua_map = new HashMap();

    /**
     * Reads force_ver from the web_config hash; a missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int readVersion() {
        return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
    }

    @Override
    public void configRoute(Routes me) {
        me.setInterceptor(new WebInterceptor());
        me.add("group", GroupController.class);
        me.add("group/room", GroupRoomController.class);
        me.add("group/log", GroupLogController.class);
    }

    public void initJob() {

        try {
            SchedulerFactory sf = new StdSchedulerFactory();
            schedrobot = sf.getScheduler();

            // 更新机器人房间
            JobDetail robot = JobBuilder.newJob(UpdateRobotRoomJob.class)
                    .withIdentity("update_robot_room", "group")
                    .build();
            // Quartz cron fields start with seconds: 0/4 fires at seconds 0, 4, ..., 56 of every
            // minute, so every 4 seconds, and 0/3 below fires at 0, 3, ..., 57, so every 3
            // seconds.
            CronTrigger robottg = TriggerBuilder.newTrigger()
                    .withIdentity("update_robot_room_trigger", "group")
                    .withSchedule(CronScheduleBuilder.cronSchedule("0/4 * * * * ? "))
                    .build();
            // Job and trigger keys must be unique in the scheduler. A repeated call fails here,
            // and the catch below hands that error to the caller.
            schedrobot.scheduleJob(robot, robottg);

            // 创建机器人房间
            robot = JobBuilder.newJob(UpdateRobotRoomJob.class)
                    .withIdentity("create_robot_room", "group")
                    .build();
            // The second job is also an UpdateRobotRoomJob, told apart from the first only by the
            // identity create_robot_room.
            robottg = TriggerBuilder.newTrigger()
                    .withIdentity("create_robot_room_trigger", "group")
                    .withSchedule(CronScheduleBuilder.cronSchedule("0/3 * * * * ? "))
                    .build();
            schedrobot.scheduleJob(robot, robottg);

            // Triggers fire only after start, so both jobs are registered before this call.
            schedrobot.start();
        } catch (Exception e) {
            // Wraps Quartz's checked exceptions so callers need no throws clause.
            throw new RuntimeException(e);
        }

    }

    public void onStart() {

        // Lua scripts used by GroupService, loaded once; lua_map holds each one's SHA by name.
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        try {
            // If any script fails to load, the loop stops there, and the finally still closes the
            // connection.
            for (String name : new String[] { "mgr", "take_hp", "bank_hp" }) {
                lua_map.put(name, jedis10.scriptLoad(readLua(name)));
            }
        } finally {
            jedis10.close();
        }

        // The sleep follows the call, so an exception other than InterruptedException skips it and
        // the call is retried at once; only an interrupt ends the loop. Daemon threads do not keep
        // the JVM alive.
        createRobotRoomThread = new Thread(() -> {
            while (true) {
                try {
                    new UpdateRobotRoomJob().createRobotRoom();
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception ignored) {
                }
            }
        }, "Web_Group_Robot-Thread");

        createRobotRoomThread.setDaemon(true);
        createRobotRoomThread.start();

        updateRobotRoomThread = new Thread(() -> {
            while (true) {
                try {
                    new UpdateRobotRoomJob().updateRobotRoom();
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception ignored) {
                }
            }
        }, "Web_Update_Group_Robot-Thread");

        updateRobotRoomThread.setDaemon(true);
        updateRobotRoomThread.start();

    }
    private static String readLua(String name) {
        // Scripts come from /lua/<name>.lua on the classpath; if the resource is absent, in is
        // null and readAllBytes throws NullPointerException, which is not caught here.
        try (InputStream in = MainServer.class.getResourceAsStream("/lua/" + name + ".lua")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void cleanIdleConnectionsByBorrowAndReturn(JedisPool jedisPool) {
        System.out.println("=== 开始手动清理空闲连接 ===");

        int initialIdle = jedisPool.getNumIdle();
        int initialActive = jedisPool.getNumActive();

        System.out.printf("清理前 - 空闲: %d, 活跃: %d%n", initialIdle, initialActive);

        // 如果空闲连接超过一定阈值，进行清理
        if (initialIdle > 20) {
            int connectionsToClean = initialIdle - 10; // 保留最小连接数
            System.out.printf("需要清理 %d 个空闲连接%n", connectionsToClean);

            for (int i = 0; i < connectionsToClean; i++) {
                try {
                    // 获取连接并测试后立即归还
                    try (Jedis jedis = jedisPool.getResource()) {
                        // 测试连接有效性
                        String pong = jedis.ping();
                        // A reply other than PONG is only logged, and try-with-resources still
                        // returns the connection.
                        if (!"PONG".equals(pong)) {
                            System.out.printf("连接 %d 无效，将被销毁%n", i + 1);
                        }
                        // 正常归还连接
                    }
                } catch (Exception e) {
                    System.err.printf("处理连接 %d 时出错: %s%n", i + 1, e.getMessage());
                }

                // 短暂延迟，避免连续操作过快
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; while it is set, later sleeps in this loop
                    // throw at once, so the remaining cycles run without the 10 ms pause.
                    Thread.currentThread().interrupt();
                }
            }
        }

        int finalIdle = jedisPool.getNumIdle();
        int finalActive = jedisPool.getNumActive();

        System.out.printf("清理后 - 空闲: %d, 活跃: %d%n", finalIdle, finalActive);
        // The difference can be zero or negative, because returned connections go back to the idle
        // set and other clients may borrow or return connections meanwhile.
        System.out.printf("共清理了 %d 个空闲连接%n", initialIdle - finalIdle);
        System.out.println("=== 手动清理完成 ===\n");
    }
    public void onStop() {
        if (timeScheduler != null) {
            timeScheduler.shutdownNow();
        }
        // The robot threads end at their next sleep; onStart and initJob start them again.
        if (createRobotRoomThread != null) {
            createRobotRoomThread.interrupt();
            updateRobotRoomThread.interrupt();
        }
        if (schedrobot != null) {
            try {
                // Called with no argument, shutdown does not wait for running jobs to finish.
                schedrobot.shutdown();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
