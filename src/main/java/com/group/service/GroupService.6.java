package com.group.service;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {
    private static final Logger log = Logger.getLogger(GroupService.class);

    /**
     * 设置抽成 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  抽成 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：跳过未设置连庄(maxRound<1)的玩法
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        log.info("setReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //连庄金额
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //跳过未设置连庄的玩法
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        if(tempMaxRound < 1){
                            log.info("跳过maxRound:"+maxRound);
                            log.info("跳过tempMaxRound:"+tempMaxRound);
                            log.info("跳过pid:"+strPid);
                            continue;
                        }
                    }
                    if(gpb.rewardValueType == gpbm.rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //跳过未设置连庄的玩法
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(tempMaxRound < 1){
                        log.info("跳过maxRound:"+maxRound);
                        log.info("跳过tempMaxRound:"+tempMaxRound);
                        log.info("跳过pid:"+strPid);
                        continue;
                    }
                }
                
                if(gpb.rewardValueType == gpbm.rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }else{
                    log.info("玩法规则不一致，跳过pid:"+strPid);
                    continue;
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 设置暗抽 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  暗抽 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：该参数有效（如果是不连庄，不影响连庄，如果是连庄，不影响不连庄）
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setAnChouReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        log.info("setAnChouReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //连庄金额
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genAnChouRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.anchou_reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genAnChouRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                                || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                            continue;
                        }
                    }
                    if(gpb.anchou_rewardValueType == gpbm.anchou_rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.anchou_reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(maxRound == 1 && tempMaxRound != 1//如果当前局是连庄，但是比较的是不连庄，跳过
                            || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                        continue;
                    }
                }
                if(gpb.anchou_rewardValueType == gpbm.anchou_rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genAnChouRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 设置洗牌 回报率
     * 
     * @param groupId
     * @param parentId    操作者
     * @param tagId  所操作用户
     * @param partnerLev 所操作用户的合伙人等级
     * @param value  洗牌 回报率值 
     * @param all    是否对所有玩法有效
     * @param isSingle 0：该参数失效，非0：该参数有效（如果是不连庄，不影响连庄，如果是连庄，不影响不连庄）
     * @return 0:操作成功 1:超出上级设置的值
     * @param pid    玩法id
     * @throws Exception
     */
    public static final int setXiPaiReward(int groupId, int parentId, int tagId, int partnerLev, int pid,
            int value, boolean all,int isSingle) throws Exception {
        log.info("setXiPaiReward parentId:" + parentId + " tagId:" + tagId + " pid:" + pid + " value:" + value+" all:"+all+" isSingle:"+isSingle);

        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        //是否连庄金额
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            if(uid_bean.lev >= 3 
                    && (parentId != tagId)){
                List<Integer> par_list = Utility.getMemberParents(jedis10,groupId,
                        tagId, true);
                if(par_list == null || (par_list != null && !par_list.contains(parentId)) ){
                    throw new WebException(1014);
                }
            }
            String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
            //上级的抽水金额或者判断上级回点
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.xipai_reward;
            } else {
                //上级当前
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = (int) (tem == null ? 0 : tem);
            }
            if (value > p_reward) {
                return 1;
            }
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = (int) (tem == null ? 0 : tem);

            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            if(!all){//如果仅仅是当前游戏玩法生效
                jedis10.zadd(p_reward_key, value, tagId + "");
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                    for(Integer parId:listParent){
                        Double temPar = jedis10.zscore(p_reward_key, parId + "");
                        p_reward = (int) (temPar == null ? 0 : temPar);
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }
                return 0;
            }
            //此时是全局设置，根据玩法id修改所有状态为11的玩法
            String gp_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0, 11.0);
            //判断是否有玩法数据，有的话进行判断
            if(pids.size() > 0){
                for(String strPid : pids){
                    p_reward_key =GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
                    GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                    //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                    if(isSingle > 0){
                        ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                        int tempMaxRound = 0;
                        if (hpObjTemp.getInt("maxRound") != null) {
                            tempMaxRound = hpObjTemp.getInt("maxRound");
                        }
                        if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                                || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                            continue;
                        }
                    }
                    if(gpb.xipai_rewardValueType == gpbm.xipai_rewardValueType){//参数一致表示玩法一致
                        int p_reward_max = 0;
                        if (partnerLev == 1) {
                            p_reward_max =gpb.xipai_reward;
                        } else {
                            tem = jedis10.zscore(p_reward_key, parentId + "");
                            p_reward_max = (int) (tem == null ? 0 : tem);
                        }
                        if(p_reward_max < value){
                            return 1;
                        }																	
                    }
                }
            }
            for(String strPid : pids){
                tagOldReward = 0;
                diff = 0;
                GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
                //如果是连庄不需要判断不连庄，如果不是连庄需要判断连庄
                if(isSingle > 0){
                    ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
                    int tempMaxRound = 0;
                    if (hpObjTemp.getInt("maxRound") != null) {
                        tempMaxRound = hpObjTemp.getInt("maxRound");
                    }
                    if(maxRound == 1 && tempMaxRound != 1 //如果当前局是连庄，但是比较的是不连庄，跳过
                            || (maxRound != 1 && tempMaxRound == 1)){//如果当前局不是连庄，但是比较的是连庄，跳过
                        continue;
                    }
                }
                if(gpb.xipai_rewardValueType == gpbm.xipai_rewardValueType){//参数一致表示玩法一致
                    p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
                    tem = jedis10.zscore(p_reward_key, tagId + "");
                    tagOldReward = (int) (tem == null ? 0 : tem);

                    if (value < tagOldReward) {
                        diff = tagOldReward - value;
                    }
                    jedis10.zadd(p_reward_key, value, tagId + "");
                    if (diff > 0) {
                        List<Integer> listParent = Utility.getChildParentList(groupId,tagId,false);
                        for(Integer parId:listParent){
                            Double temPar = jedis10.zscore(p_reward_key, parId + "");
                            p_reward = (int) (temPar == null ? 0 : temPar);
                            int newValue = 0;
                            if (p_reward > diff) {
                                newValue = p_reward - diff;
                            }
                            jedis10.zadd(p_reward_key, newValue, parId + "");
                        }
                    }																		
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * 群置顶
     * @param groupId
     * @param uid
     * @param top
     * @return 置顶时间（秒），取消置顶时为0
     * @throws Exception
     */
    public final static int topGroup(int groupId, int uid, boolean top) throws Exception {
        String group_key = GroupCache.genKey(groupId);
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        RedisLock lock=new RedisLock(group_key, jedis11);
        try{
            String opt1 = jedis11.hget(group_key, "opt");
            if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
                throw new WebException(1018);
            }
            long time = top ? System.currentTimeMillis() / 1000  : 0;

            jedis11.zadd(GroupCache.genGroupsKey( uid), time, groupId+"" );
            String gm_key=GroupMemberCache.genKey(groupId, uid);
            Jedis jedis10 = Redis.use("group1_db10").getJedis();
            try{
                jedis10.hset(gm_key, "top_time", time+"");
                BaseCache.updateCacheVer(jedis10, gm_key);
            }finally{
                jedis10.close();
            }
            return (int) time;
        }finally{
            lock.unlock();
        }
    }

    /**
     * 更新群信息 发布服处理
     * @param groupId
     * @param name
     * @param reqData
     * @throws Exception
     */
    public static final void updateGroupInfo(int groupId, String name,ITObject reqData) throws Exception{
        log.info("updateGroupInfo name:"+name+" reqData:"+reqData.toString());
        boolean ban =reqData.getBoolean("ban");
        String notice = reqData.getString("notice");
        int dissolve_opt= reqData.getInt("dissolve_opt");
        int kick_opt =reqData.getInt("kick_opt");
        int ban_apply = reqData.getInt("ban_apply");
        boolean ban_chat1=reqData.getBoolean("ban_chat1");
        boolean ban_chat2 =reqData.getBoolean("ban_chat2");
        int option= reqData.getInt("option");
        int showNum = reqData.getInt("show_num");
        int exit_opt =0;
        String _ban=(ban?1:0)+"";
        // 转义名称中的引号和反斜杠，防止SQL注入
        String sqlName = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
        String sql=String.format("update groups set name='%s' where id = %s" , sqlName,groupId);
        Utility.evtdb(groupId, 1, sql);

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("notice", name);
        map.put("ban", _ban);
        map.put("dissolve_opt", dissolve_opt+"");
        map.put("kick_opt", kick_opt+"");
        map.put("notice", notice);
        map.put("ban_apply", ban_apply+"");
        map.put("ban_chat1", ban_chat1+"");
        map.put("ban_chat2", ban_chat2+"");
        map.put("exit_opt", exit_opt+"");
        map.put("option", option+"");
        map.put("show_num", showNum + "");

        String key = GroupCache.genKey(groupId);

        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        try{
            jedis11.hmset( key, map);
            BaseCache.updateCacheVer(jedis11, key);
        }finally{
            jedis11.close();
        }
        GroupPublisherService.updateGroupEvt(groupId,name,ban,notice,option,showNum);
    }
		
}
