-- The XMPP server set-up for tests and tries (prosody is the real server): reads the PBX replacement's seed data
-- (stubs/pbx/seed.json) for the modules of stubs/xmpp: the users (extension, name, XMPP password, office phone,
-- roster), the call groups and the PBX's name. Loaded with module:require("belribex_seed").
local json = require "util.json";

local cache = {};

local function load(path)
	assert(path and path ~= "", "belribex_seed is not set");
	if cache[path] then return cache[path]; end
	local f = assert(io.open(path, "r"));
	local data = assert(json.decode(f:read("*a")), "cannot parse " .. path);
	f:close();
	local pbx = data.pbx or {};
	local seed = {
		pbx_dn = pbx.pbxDn or "";
		users = {};       -- extension -> user object of the seed
		order = {};       -- extensions in seed order
		groups = {};      -- call group extension -> { title, members = { ext... } }
		office = {};      -- office phone number -> extension
	};
	for _, u in ipairs(data.users or {}) do
		local ext = tostring(u.extension);
		seed.users[ext] = u;
		seed.order[#seed.order + 1] = ext;
		if u.officePhone and u.officePhone ~= "" then seed.office[u.officePhone] = ext; end
	end
	for _, g in ipairs(data.callGroups or {}) do
		local members = {};
		for _, m in ipairs(g.members or {}) do members[#members + 1] = tostring(m); end
		seed.groups[tostring(g.extension)] = { title = g.title or "", members = members };
	end
	cache[path] = seed;
	return seed;
end

return { load = load };
