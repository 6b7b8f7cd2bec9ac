#!/usr/bin/env bash
# Installs Redis and MariaDB from Debian's packages when missing, starts both on 127.0.0.1,
# creates the group_db database and its user, and loads src/main/resources/schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q redis-server mariadb-server
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save "" --appendonly no
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
fi
for _ in $(seq 1 60); do
    redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
done

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS group_db CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'group'@'localhost' IDENTIFIED BY 'group';
CREATE USER IF NOT EXISTS 'group'@'127.0.0.1' IDENTIFIED BY 'group';
GRANT ALL ON group_db.* TO 'group'@'localhost';
GRANT ALL ON group_db.* TO 'group'@'127.0.0.1';
SQL
mariadb group_db < src/main/resources/schema.sql
echo "redis and mariadb are up on 127.0.0.1"
