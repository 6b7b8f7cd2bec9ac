-- Tables and stored procedures of group_db (MariaDB). Safe to load again on a loaded database.
-- Amounts (hp, bank_hp, reward_hp, autoscore) are stored x1000. Times are Unix seconds.

CREATE TABLE IF NOT EXISTS `groups` (
  `id`       INT NOT NULL,
  `name`     VARCHAR(255) NOT NULL DEFAULT '',
  `owner`    INT NOT NULL,
  `type`     INT NOT NULL DEFAULT 0,
  `pay_type` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `idx_owner` (`owner`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `group_member` (
  `uid`        INT NOT NULL,
  `groupId`    INT NOT NULL,
  `parentId`   INT NOT NULL DEFAULT 0,
  `partnerLev` INT NOT NULL DEFAULT 0,
  `lev`        INT NOT NULL DEFAULT 3,
  `join_time`  INT NOT NULL DEFAULT 0,
  `hp`         INT NOT NULL DEFAULT 0,
  `bank_hp`    BIGINT NOT NULL DEFAULT 0,
  `reward_hp`  INT NOT NULL DEFAULT 0,
  `ban`        INT NOT NULL DEFAULT 0,
  `autoscore`  INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`groupId`, `uid`),
  KEY `idx_parent` (`groupId`, `parentId`),
  KEY `idx_partner` (`groupId`, `partnerLev`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `account` (
  `id`       INT NOT NULL,
  `acc`      VARCHAR(64) NOT NULL DEFAULT '',
  `portrait` VARCHAR(512) NOT NULL DEFAULT '',
  `nick`     VARCHAR(64) NOT NULL DEFAULT '',
  `sex`      INT NOT NULL DEFAULT 1,
  `diamo`    INT NOT NULL DEFAULT 0,
  `mng`      INT NOT NULL DEFAULT 0,
  `regTime`  INT NOT NULL DEFAULT 0,
  `type`     INT NOT NULL DEFAULT 0,
  `password` VARCHAR(64) NOT NULL DEFAULT '',
  `reg_time` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Names and portraits for robot accounts.
CREATE TABLE IF NOT EXISTS `old_account` (
  `id`       INT NOT NULL AUTO_INCREMENT,
  `nick`     VARCHAR(64) NOT NULL DEFAULT '',
  `portrait` VARCHAR(512) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP PROCEDURE IF EXISTS sp_create_group;
DROP PROCEDURE IF EXISTS sp_del_group;
DROP PROCEDURE IF EXISTS sp_add_member;
DROP PROCEDURE IF EXISTS sp_update_hp_mgr2;
DROP PROCEDURE IF EXISTS sp_take_reward_hp;
DROP PROCEDURE IF EXISTS sp_bank_hp;
DROP PROCEDURE IF EXISTS sp_del_member;

DELIMITER //

-- A new group, with its owner as member of level 1.
CREATE PROCEDURE sp_create_group(IN p_id INT, IN p_name VARCHAR(255) CHARACTER SET utf8mb4,
                                 IN p_owner INT, IN p_type INT, IN p_pay_type INT)
BEGIN
  INSERT INTO `groups` (id, name, owner, type, pay_type) VALUES (p_id, p_name, p_owner, p_type, p_pay_type);
  INSERT INTO group_member (uid, groupId, parentId, partnerLev, lev, join_time)
    VALUES (p_owner, p_id, 0, 0, 1, UNIX_TIMESTAMP());
END //

-- Removes a group and all its members.
CREATE PROCEDURE sp_del_group(IN p_id INT)
BEGIN
  DELETE FROM group_member WHERE groupId = p_id;
  DELETE FROM `groups` WHERE id = p_id;
END //

-- A new member of level 3 under p_parentId (0 for none).
CREATE PROCEDURE sp_add_member(IN p_groupId INT, IN p_parentId INT, IN p_uid INT)
BEGIN
  INSERT INTO group_member (uid, groupId, parentId, partnerLev, lev, join_time)
    VALUES (p_uid, p_groupId, p_parentId, 0, 3, UNIX_TIMESTAMP());
END //

-- p_uid moved p_hp to p_tagId; stores both new balances (the target's last).
CREATE PROCEDURE sp_update_hp_mgr2(IN p_groupId INT, IN p_uid INT, IN p_hp BIGINT, IN p_mhp BIGINT,
                                   IN p_thp BIGINT, IN p_tagId INT, IN p_lev INT, IN p_otherId INT)
BEGIN
  UPDATE group_member SET hp = p_mhp WHERE uid = p_uid AND groupId = p_groupId;
  UPDATE group_member SET hp = p_thp WHERE uid = p_tagId AND groupId = p_groupId;
END //

-- p_hp of reward moved into hp; stores the new hp (reward_hp is written by its own UPDATE).
CREATE PROCEDURE sp_take_reward_hp(IN p_groupId INT, IN p_uid INT, IN p_hp BIGINT, IN p_mhp BIGINT)
BEGIN
  UPDATE group_member SET hp = p_mhp WHERE uid = p_uid AND groupId = p_groupId;
END //

-- p_hp moved between hp and bank (negative: bank to hp); stores the new hp (bank_hp is written by
-- its own UPDATE).
CREATE PROCEDURE sp_bank_hp(IN p_groupId INT, IN p_uid INT, IN p_hp BIGINT, IN p_mhp BIGINT)
BEGIN
  UPDATE group_member SET hp = p_mhp WHERE uid = p_uid AND groupId = p_groupId;
END //

-- Removes a member.
CREATE PROCEDURE sp_del_member(IN p_groupId INT, IN p_uid INT)
BEGIN
  DELETE FROM group_member WHERE uid = p_uid AND groupId = p_groupId;
END //

DELIMITER ;
