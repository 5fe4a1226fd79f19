-- The XMPP server set-up for tests and tries (prosody is the real server): the auth provider. The users and their
-- XMPP passwords come from the PBX replacement's seed (stubs/pbx/seed.json, "xmppPassword"); web visitors of the
-- web chat ("kite") log in as web<anything> on their own domain (belribex_kite_host) with the password of
-- belribex_kite_password ("kite").
-- The app sends the SASL username as the full JID ext@domain whenever the PBX gave it a JID; stock prosody's
-- SCRAM and PLAIN nodeprep that username and so refuse the '@'. This provider's SASL profile strips "@<this host>"
-- first, so SCRAM-SHA-1 (Smack's first choice) and PLAIN both take "101@localhost" as well as "101".
local new_sasl = require "util.sasl".new;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local saslprep = require "util.encodings".stringprep.saslprep;
local secure_equals = require "util.hashes".equals;

local host = module.host;
local seed = module:require("belribex_seed").load(module:get_option_string("belribex_seed"));
local kite_password = module:get_option_string("belribex_kite_password", "kite");
local kite_host = module:get_option_string("belribex_kite_host", "chat.example");

local function is_visitor(username)
	return username ~= nil and username:match("^web") ~= nil and seed.users[username] == nil;
end

local function password_of(username)
	if host == kite_host then return is_visitor(username) and kite_password or nil; end
	local u = username and seed.users[username];
	if u then return u.xmppPassword; end
	return nil;
end

-- "101@localhost" -> "101"; a username without our domain is only nodeprepped
local function sasl_nodeprep(username)
	local node, domain = username:match("^(.*)@([^@]*)$");
	if node and domain == host then username = node; end
	return nodeprep(username);
end

local provider = {};

function provider.test_password(username, password)
	local correct = password_of(username);
	password = saslprep(password);
	if correct and password and secure_equals(password, saslprep(correct)) then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.get_password(username)
	return password_of(username);
end

function provider.set_password()
	return nil, "The passwords come from the PBX seed";
end

function provider.user_exists(username)
	if password_of(username) then return true; end
	return nil, "Auth failed. Invalid username";
end

function provider.users()
	local i = 0;
	return function()
		i = i + 1;
		return seed.order[i];
	end;
end

function provider.create_user()
	return nil, "The users come from the PBX seed";
end

function provider.delete_user()
	return nil, "The users come from the PBX seed";
end

function provider.get_sasl_handler()
	local profile = {
		plain = function(_, username)
			local password = password_of(username);
			if not password then return "", nil; end
			return password, true;
		end;
		nodeprep = sasl_nodeprep;
	};
	return new_sasl(host, profile);
end

module:provides("auth", provider);
