-- Moves hp between a member's hp and its bank.
-- KEYS[1] hash holding hp, KEYS[2] hash holding the bank field, KEYS[3] the bank field name
-- ARGV[1] amount, ARGV[2] "1" = hp into the bank, "0" = bank into hp
-- Reply {hp after, bank after}; 3 = the source is too small.
local amt = tonumber(ARGV[1])
local hp = tonumber(redis.call('HGET', KEYS[1], 'hp') or '0')
local bank = tonumber(redis.call('HGET', KEYS[2], KEYS[3]) or '0')
if ARGV[2] == '1' then
    if hp < amt then
        return 3
    end
    amt = -amt
elseif bank < amt then
    return 3
end
hp = redis.call('HINCRBY', KEYS[1], 'hp', amt)
bank = redis.call('HINCRBY', KEYS[2], KEYS[3], -amt)
return {hp, bank}
