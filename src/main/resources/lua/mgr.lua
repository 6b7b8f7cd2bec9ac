-- A manager changes a member's hp.
-- KEYS[1] operator's member hash, KEYS[2] target's member hash (may be the same key)
-- ARGV[1] signed hp delta for the target, ARGV[2] operator lev
-- Lev 1/2 add or take the hp outright; lev 3 (a partner) moves it from or to its own hp.
-- Reply {operator hp, target hp, 0}; 3 = the target's hp would drop below 0; 4 = the partner lacks the hp.
local d = tonumber(ARGV[1])
local lev = tonumber(ARGV[2])
local m = tonumber(redis.call('HGET', KEYS[1], 'hp') or '0')
local t = tonumber(redis.call('HGET', KEYS[2], 'hp') or '0')
if lev >= 3 then
    if KEYS[1] == KEYS[2] then
        return {m, t, 0}
    end
    if d > 0 and m < d then
        return 4
    end
end
if d < 0 and t + d < 0 then
    return 3
end
t = redis.call('HINCRBY', KEYS[2], 'hp', d)
if lev >= 3 then
    m = redis.call('HINCRBY', KEYS[1], 'hp', -d)
else
    m = tonumber(redis.call('HGET', KEYS[1], 'hp') or '0')
end
return {m, t, 0}
