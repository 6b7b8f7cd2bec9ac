-- Moves reward hp into playable hp.
-- KEYS[1] reward hp (string), KEYS[2] member hash (field hp); ARGV[1] amount
-- Reply {reward hp left, hp after}; 3 = not enough reward hp.
local amt = tonumber(ARGV[1])
local r = tonumber(redis.call('GET', KEYS[1]) or '0')
if r < amt then
    return 3
end
r = redis.call('DECRBY', KEYS[1], amt)
local hp = redis.call('HINCRBY', KEYS[2], 'hp', amt)
return {r, hp}
