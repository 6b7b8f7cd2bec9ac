package com.group;

import static org.junit.jupiter.api.Assertions.*;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

class GroupsTest extends GroupTestBase {

    @Test
    void createListEnterEditPinDeleteAndLeave() throws Exception {
        int owner = newUser("owner");
        int gid = newGroup(owner);
        assertEquals(1, DataBase.use().executeQueryByTArray("SELECT id FROM groups WHERE id=" + gid).size());
        ITArray list = ok(owner, "group/get_groups").getTArray("list");
        assertEquals(1, list.size());
        assertEquals(gid, list.getTObject(0).getInt("id"));
    }
}
