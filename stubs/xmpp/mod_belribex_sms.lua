-- The XMPP server set-up for tests and tries (prosody is the real server; this module is not the real SMS service):
-- the PBX's SMS bot, the component on the smsBotDomain (Component "sms.localhost" "belribex_sms").
-- An IQ set <query xmlns='urn:belribex:sms'><conversation from='office number' to='+number' name='title'/></query>
-- starts an SMS conversation: a group chat on the groupChatDomain, sms-<from digits>-<to digits>@<muc host>,
-- with the user as owner and the title as name and subject; the reply is
-- <query><conversation type='sms' jid='...'/></query>. The user must be authorised by a PBX token first: without
-- one (or with a bad one) the reply is not-authorized and the app fetches a token from the PBX
-- (GET /api/v1/personal/token?type=JWT&service=...) and asks again with the data form
-- FORM_TYPE=urn:belribex:auth, mechanism=PBX, token=<JWT>. The token must be one of the PBX's: its claims are
-- checked (sub = the user's extension, iss = the seed's pbxDn, not expired), and when belribex_pbx_url is set the
-- PBX replacement is asked too (GET /api/v2/Token/ with the token as Bearer). The sender number must be the office
-- number of a seeded user, else forbidden EDID_NOT_FOUND. Messages posted in an SMS conversation are the SMS that
-- go out to the number: written to the log, as the SMS network is outside. For the far phone's part (tests, as the
-- PBX replacement's /_test routes): IQ get <query xmlns='urn:belribex:sms:test'/> lists the SMS sent as
-- <sms from to room>text</sms>; IQ set <query xmlns='urn:belribex:sms:test'><sms from='+number' to='office number'>
-- text</sms></query> delivers an SMS from that number into its conversation.
local st = require "util.stanza";
local json = require "util.json";
local base64 = require "util.encodings".base64;
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local http = require "net.http";
local new_id = require "util.id".medium;

local hosts = prosody.hosts;
local shared = module:shared("/belribex/shared");
local seed = module:require("belribex_seed").load(module:get_option_string("belribex_seed"));
local muc_host = module:get_option_string("belribex_muc_host");
local pbx_url = module:get_option_string("belribex_pbx_url", "");

local NS_SMS = "urn:belribex:sms";
local NS_AUTH = "urn:belribex:auth";
local NS_SMS_TEST = "urn:belribex:sms:test";
local NS_ADDRESS = "http://jabber.org/protocol/address";

local authorized = {};   -- user bare JID -> time the PBX token expires
local sent = {};         -- SMS sent, for the log: { room, from, to, body }

local function b64url_decode(s)
	s = s:gsub("%-", "+"):gsub("_", "/");
	local pad = #s % 4;
	if pad > 0 then s = s .. ("="):rep(4 - pad); end
	return base64.decode(s);
end

-- the claims of a PBX token for this user, or nil and why not
local function token_claims(token, username)
	local payload = token and token:match("^[%w_%-]+%.([%w_%-]+)%.[%w_%-]+$");
	if not payload then return nil, "not a JWT"; end
	local ok, claims = pcall(json.decode, b64url_decode(payload) or "");
	if not ok or type(claims) ~= "table" then return nil, "bad JWT payload"; end
	if tostring(claims.sub) ~= username then return nil, "token of another user"; end
	if seed.pbx_dn ~= "" and claims.iss ~= seed.pbx_dn then return nil, "token of another PBX"; end
	if not tonumber(claims.exp) or tonumber(claims.exp) < os.time() then return nil, "token expired"; end
	return claims;
end

local function form_values(query)
	local values = {};
	local form = query:get_child("x", "jabber:x:data");
	for field in (form and form:childtags("field") or function() end) do
		values[field.attr.var] = field:get_child_text("value");
	end
	return values;
end

-- an error reply that echoes the request's <conversation> (without the token), as the app reads it
local function error_reply(stanza, etype, condition, text)
	local reply = st.error_reply(stanza, etype, condition, text);
	local query = st.stanza("query", { xmlns = NS_SMS });
	local conversation = stanza.tags[1]:get_child("conversation");
	if conversation then query:add_direct_child(st.clone(conversation)); end
	table.insert(reply, 1, query);
	table.insert(reply.tags, 1, query);
	return reply;
end

local function conversation_room(user_bare, from, to, name)
	local muc = hosts[muc_host] and hosts[muc_host].modules.muc;
	if not muc then return nil, "no group chats"; end
	local room_jid = ("sms-%s-%s@%s"):format(from:gsub("%D", ""), to:gsub("%D", ""), muc_host);
	local room = muc.get_room_from_jid(room_jid);
	if not room then
		room = muc.create_room(room_jid);
		room:set_persistent(true);
		room:set_members_only(true);
		room._data.belribex_created = os.time();
		room._data.sms = { from = from, to = to };
		module:log("info", "SMS conversation %s started by %s (%s -> %s)", room_jid, user_bare, from, to);
	end
	if name and name ~= "" then
		room:set_name(name);
		if select(2, room:get_subject()) ~= name then room:set_subject(room.jid, name); end
	end
	if room:get_affiliation(user_bare) ~= "owner" then
		room:set_affiliation(true, user_bare, "owner");
	end
	room:save(true);
	return room_jid;
end

local function start_conversation(origin, stanza, user_bare, conversation)
	local from, to, name = conversation.attr.from or "", conversation.attr.to or "", conversation.attr.name or "";
	if from == "" or not seed.office[from] then
		origin.send(error_reply(stanza, "auth", "forbidden", "EDID_NOT_FOUND"));
		return;
	end
	if not to:match("^%+?[%d]+$") then
		origin.send(error_reply(stanza, "modify", "bad-request", "The number is not a phone number"));
		return;
	end
	local room_jid, err = conversation_room(user_bare, from, to, name);
	if not room_jid then
		origin.send(error_reply(stanza, "cancel", "service-unavailable", err));
		return;
	end
	origin.send(st.reply(stanza):tag("query", { xmlns = NS_SMS })
		:tag("conversation", { type = "sms", jid = room_jid }):up():up());
end

module:hook("iq-set/host/" .. NS_SMS .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local user_bare = jid_bare(stanza.attr.from);
	local username, user_host = jid_split(user_bare);
	if not username or user_host ~= shared.main_host or not seed.users[username] then
		origin.send(error_reply(stanza, "auth", "forbidden", "Not a user of this PBX"));
		return true;
	end
	local query = stanza.tags[1];
	local conversation = query:get_child("conversation");
	if not conversation then
		origin.send(error_reply(stanza, "modify", "bad-request", "No conversation"));
		return true;
	end
	local values = form_values(query);
	if values.FORM_TYPE == NS_AUTH and values.token then
		if values.mechanism and values.mechanism ~= "PBX" then
			origin.send(error_reply(stanza, "auth", "not-authorized", "Unknown mechanism"));
			return true;
		end
		local claims, why = token_claims(values.token, username);
		if not claims then
			module:log("info", "SMS token of %s refused: %s", user_bare, why);
			origin.send(error_reply(stanza, "auth", "not-authorized", why));
			return true;
		end
		local function accept()
			authorized[user_bare] = tonumber(claims.exp);
			start_conversation(origin, stanza, user_bare, conversation);
		end
		if pbx_url ~= "" then
			http.request(pbx_url:gsub("/$", "") .. "/api/v2/Token/", {
				headers = { Authorization = "Bearer " .. values.token };
				insecure = true;
				sslctx = { mode = "client", protocol = "sslv23", options = { "no_sslv2", "no_sslv3" }, verify = "none" };
			}, function(_, code)
				if code == 200 then
					accept();
				else
					module:log("info", "SMS token of %s refused by the PBX (%s)", user_bare, tostring(code));
					origin.send(error_reply(stanza, "auth", "not-authorized", "The PBX refused the token"));
				end
			end);
		else
			accept();
		end
		return true;
	end
	if not authorized[user_bare] or authorized[user_bare] < os.time() then
		origin.send(error_reply(stanza, "auth", "not-authorized", "A PBX token is needed"));
		return true;
	end
	start_conversation(origin, stanza, user_bare, conversation);
	return true;
end);

-- a message posted in an SMS conversation goes out as an SMS
shared.sms_outgoing = function(room, from, body)
	local sms = room._data.sms;
	if not sms then return; end
	sent[#sent + 1] = { room = room.jid, from = sms.from, to = sms.to, body = body };
	module:log("info", "SMS sent from %s (%s) to %s: %s", sms.from, from, sms.to, body);
end;

-- the far phone's part, for tests: the SMS sent, and an SMS from a number into its conversation
module:hook("iq-get/host/" .. NS_SMS_TEST .. ":query", function(event)
	local reply = st.reply(event.stanza):tag("query", { xmlns = NS_SMS_TEST });
	for _, sms in ipairs(sent) do reply:text_tag("sms", sms.body, { from = sms.from, to = sms.to, room = sms.room }); end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-set/host/" .. NS_SMS_TEST .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local sms = stanza.tags[1]:get_child("sms");
	local from, to = sms and sms.attr.from or "", sms and sms.attr.to or "";
	local muc = hosts[muc_host] and hosts[muc_host].modules.muc;
	local room = muc and muc.get_room_from_jid(("sms-%s-%s@%s"):format(to:gsub("%D", ""), from:gsub("%D", ""), muc_host));
	if not room or not room._data.sms then
		origin.send(error_reply(stanza, "cancel", "item-not-found", "No SMS conversation between these numbers"));
		return true;
	end
	room:broadcast_message(st.message({ type = "groupchat", from = room.jid .. "/" .. from, id = new_id() })
		:text_tag("body", sms:get_text())
		:tag("addresses", { xmlns = NS_ADDRESS }):tag("address", { type = "ofrom", jid = from .. "@" .. module.host }):up():up());
	module:log("info", "SMS received from %s to %s: %s", from, to, sms:get_text());
	origin.send(st.reply(stanza));
	return true;
end);

module:log("info", "SMS bot on %s (conversations on %s)", module.host, muc_host);
