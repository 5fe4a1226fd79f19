-- The XMPP server set-up for tests and tries (prosody is the real server; this module is not the real PBX): the
-- PBX's own XMPP extensions on the main host, as the app (com.belribex.cti.service.xmpp) speaks them:
--   * rosters of the seeded users (stubs/pbx/seed.json "roster"), and subscriptions between them approved at once;
--   * own presence, urn:belribex:presence: IQ get/set with no 'to' (stored, answered with the full <query>), and
--     every presence of a user to a colleague carries the stored show/status ("mur" as <show>xa</show>) and an
--     <extra xmlns='urn:belribex:presence'> with device-show, location, until, connected-info, profile_data;
--   * CTI, urn:belribex:ami: hangup, hold, unhold, answer, dtmf, forward, originate (to a number, via a device,
--     or continuitycall), record-start/stop are acknowledged and run on a small call model of the PBX (with the calls of
--     SIP devices, whose signalling the PBX replacement hands on in files of belribex_state_dir); every change
--     goes to the parties as headline <event xmlns='urn:belribex:ami'> messages; the user's devices (the app
--     sessions, with the push token given by p1:push) as <event xmlns='urn:belribex:devices'>;
--   * web-visitor chat ("kite"), urn:belribex:kite:manager: transfer and delivered, close-session (which ends the
--     visitor's session); the visitors are on their own domain (belribex_kite_host);
--   * push, p1:push: enable/disable (kept per app id; a message to a user with no session is "pushed" to the
--     tokens, written to the log, as the outside push service is not here);
--   * group-chat room list, p1:room:list with RSM paging (rooms come from mod_belribex_muc);
--   * 1:1 history, urn:xmpp:mam:1 with the replies HistoryExchangeManager parses (<chat> results, then <fin>);
--   * the ready line on stdout, and the stop when the parent process ends.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local datetime = require "util.datetime";
local new_id = require "util.id".medium;
local rostermanager = require "core.rostermanager";

local host = module.host;
local hosts = prosody.hosts;
local bare_sessions = prosody.bare_sessions;
local core_post_stanza = prosody.core_post_stanza;

local seed = module:require("belribex_seed").load(module:get_option_string("belribex_seed"));
local muc_host = module:get_option_string("belribex_muc_host", "conference." .. host);
local external_answer_after = module:get_option_number("belribex_external_answer_after", 2);
local shared = module:shared("/belribex/shared");
shared.main_host = host;

local NS_PRESENCE = "urn:belribex:presence";
local NS_AMI = "urn:belribex:ami";
local NS_DEVICES = "urn:belribex:devices";
local NS_KITE = "urn:belribex:kite:manager";
local NS_PUSH = "p1:push";
local NS_ROOMS = "p1:room:list";
local NS_RSM = "http://jabber.org/protocol/rsm";
local NS_MAM1 = "urn:xmpp:mam:1";
local NS_NICK = "http://jabber.org/protocol/nick";
local NS_RECEIPTS = "urn:xmpp:receipts";

local function user_of(jid)
	local node, h = jid_split(jid);
	if h == host and node and seed.users[node] then return node; end
	return nil;
end

local kite_host = module:get_option_string("belribex_kite_host", "chat.example"); -- the web visitors' domain

local function is_visitor_jid(jid)
	local node, h = jid_split(jid);
	return h == kite_host and node ~= nil and node:match("^web") ~= nil and seed.users[node] == nil;
end

local function name_of(ext)
	local u = seed.users[ext];
	return u and u.name or "";
end

local function each_session(username)
	local user = bare_sessions[username .. "@" .. host];
	return pairs(user and user.sessions or {});
end

local function send_to_sessions(username, stanza)
	for _, session in each_session(username) do
		stanza.attr.to = session.full_jid;
		session.send(stanza);
	end
	stanza.attr.to = nil;
end

local function error_reply(stanza, etype, condition, text)
	return st.error_reply(stanza, etype, condition, text);
end

-- =====================================================================================================================
-- rosters: the seed's "roster" lists; U lists C gives U a "to" item for C and C a "from" item for U (both if mutual)

do
	local roster_store = module:open_store("roster");
	local wanted = {};
	for _, ext in ipairs(seed.order) do wanted[ext] = {}; end
	local function add(owner, contact, bit)
		if owner == contact or not wanted[owner] then return; end
		local item = wanted[owner][contact] or { to = false, from = false };
		item[bit] = true;
		wanted[owner][contact] = item;
	end
	for _, ext in ipairs(seed.order) do
		for _, c in ipairs(seed.users[ext].roster or {}) do
			c = tostring(c);
			if seed.users[c] then
				add(ext, c, "to");
				add(c, ext, "from");
			end
		end
	end
	for _, ext in ipairs(seed.order) do
		if not roster_store:get(ext) then
			local roster = { [false] = { version = 1, pending = {} } };
			for c, bits in pairs(wanted[ext]) do
				local u = seed.users[c];
				roster[c .. "@" .. host] = {
					subscription = (bits.to and bits.from) and "both" or (bits.to and "to" or "from");
					name = u.name;
					groups = { [u.groupDn or u.department or "Colleagues"] = true };
				};
			end
			roster_store:set(ext, roster);
		end
	end
end

-- colleagues approve each other's subscription requests at once (the PBX's users all see each other)
module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "subscribe" then return; end
	local from_user, to_user = user_of(stanza.attr.from), user_of(stanza.attr.to);
	if not from_user or not to_user then return; end
	-- after mod_presence has kept the request as pending: the colleague approves it
	module:add_timer(0, function()
		local user_jid, contact_jid = from_user .. "@" .. host, to_user .. "@" .. host;
		if rostermanager.subscribed(to_user, host, user_jid) then
			rostermanager.roster_push(to_user, host, user_jid);
		end
		core_post_stanza(hosts[host], st.presence({ from = contact_jid, to = user_jid, type = "subscribed" }));
		local sent = false;
		for _, session in each_session(to_user) do
			if session.presence then
				local pres = st.clone(session.presence);
				pres.attr.to, pres.attr.from = user_jid, session.full_jid;
				core_post_stanza(session, pres, true);
				sent = true;
			end
		end
		if not sent then
			core_post_stanza(hosts[host], st.presence({ from = contact_jid, to = user_jid, type = "unavailable" }), true);
		end
	end);
end, 1);

-- =====================================================================================================================
-- the call model (CTI): legs of calls, one per party on this PBX; a leg's channel is SIP/<ext>-<seq>

local calls = {};          -- channel -> leg
local call_seq = 0;
local broadcast_presence;  -- defined below

local function now() return os.time(); end

local function legs_of(username)
	local list = {};
	for _, leg in pairs(calls) do
		if leg.owner == username then list[#list + 1] = leg; end
	end
	table.sort(list, function(a, b) return a.seq < b.seq; end);
	return list;
end

local function new_leg(owner, fields)
	call_seq = call_seq + 1;
	local leg = {
		seq = call_seq;
		channel = ("SIP/%s-%08x"):format(owner, call_seq);
		id = ("%d.%d"):format(now(), call_seq);
		owner = owner;
		state = "ring";
		created = now();
		record = false;
	};
	for k, v in pairs(fields) do leg[k] = v; end
	calls[leg.channel] = leg;
	return leg;
end

local function call_element(leg, cause, cause_txt)
	local since = leg.answered or leg.created;
	local attr = {
		channel = leg.channel;
		id = leg.id;
		state = cause and "hangup" or leg.state;
		duration = tostring(math.max(0, now() - since));
		connected_line_num = leg.num or "";
		connected_line_name = leg.name or "";
		direction = leg.direction;
		record = leg.record and "on" or nil;
		destination_type = leg.destination_type;
	};
	local call = st.stanza("call", attr);
	if cause then
		call:tag("hangup-cause", { cause = tostring(cause), ["cause-txt"] = cause_txt }):up();
	end
	return call;
end

-- one headline <event xmlns='urn:belribex:ami'> to every session of the user
local function send_call_event(username, etype, elements)
	local msg = st.message({ type = "headline", from = host, id = new_id() })
		:tag("event", { xmlns = NS_AMI, type = etype });
	for _, el in ipairs(elements) do msg:add_child(el); end
	msg:up();
	send_to_sessions(username, msg);
end

local function changed(leg)
	send_call_event(leg.owner, "call", { call_element(leg) });
	broadcast_presence(leg.owner);
end

local CAUSES = {
	[16] = "Normal Clearing";
	[17] = "User busy";
	[21] = "Call Rejected";
	[26] = "Answered elsewhere";
};

local function end_leg(leg, cause)
	if not calls[leg.channel] then return; end
	calls[leg.channel] = nil;
	leg.ended = true;
	send_call_event(leg.owner, "call", { call_element(leg, cause, CAUSES[cause]) });
	broadcast_presence(leg.owner);
end

local function answer_leg(leg)
	leg.state = "up";
	leg.answered = now();
	changed(leg);
end

-- the other party of a leg: a leg on this PBX, or nil for an outside number
local function hangup_with_peer(leg, cause)
	local peer = leg.peer;
	if leg.ringing then -- a caller whose call still rings at several members of a call group
		for _, other in ipairs(leg.ringing) do end_leg(other, 16); end
		leg.ringing = nil;
	end
	end_leg(leg, cause);
	if peer and not peer.ended then
		if peer.ringing then -- one member of a call group refused: the others keep ringing
			for i, other in ipairs(peer.ringing) do
				if other == leg then table.remove(peer.ringing, i); break; end
			end
			if #peer.ringing == 0 then peer.ringing = nil; end_leg(peer, cause); end
		else
			end_leg(peer, cause);
		end
	end
end

local function originate(username, to, device)
	local caller = seed.users[username];
	local target = seed.users[to];
	local group = seed.groups[to];
	local a = new_leg(username, {
		direction = "outgoing";
		num = to;
		name = target and target.name or (group and group.title) or "";
		device = device;
	});
	if target and to ~= username then
		local b = new_leg(to, { direction = "incoming"; num = username; name = caller and caller.name or ""; });
		a.peer = b;
		b.peer = a;
		changed(a);
		changed(b);
	elseif group then
		a.ringing = {};
		for _, member in ipairs(group.members) do
			if member ~= username and seed.users[member] then
				local b = new_leg(member, {
					direction = "incoming"; num = username; name = caller and caller.name or "";
					destination_type = "service";
				});
				b.peer = a;
				a.ringing[#a.ringing + 1] = b;
			end
		end
		changed(a);
		for _, b in ipairs(a.ringing) do changed(b); end
		if #a.ringing == 0 then a.ringing = nil; end_leg(a, 17); end
	else
		-- an outside number answers after a moment
		a.external = true;
		changed(a);
		module:add_timer(external_answer_after, function()
			if calls[a.channel] and a.state == "ring" then answer_leg(a); end
		end);
	end
	return a;
end

local function answer(leg)
	local caller = leg.peer;
	answer_leg(leg);
	if caller and not caller.ended then
		if caller.ringing then
			for _, other in ipairs(caller.ringing) do
				if other ~= leg then end_leg(other, 26); end
			end
			caller.ringing = nil;
			caller.peer = leg;
			caller.num, caller.name = leg.owner, name_of(leg.owner);
		end
		if caller.state == "ring" then answer_leg(caller); end
	end
end

-- blind transfer of the other party of <leg> to extension or number <to>
local function forward(leg, to)
	local other = leg.peer;
	local target = seed.users[to];
	local other_num = other and other.owner or leg.num;
	local other_name = other and name_of(other.owner) or leg.name;
	leg.peer = nil;
	end_leg(leg, 16);
	if target then
		local b = new_leg(to, { direction = "incoming"; num = other_num; name = other_name or ""; });
		if other and not other.ended then
			other.peer = b;
			b.peer = other;
			other.num, other.name = to, target.name;
			changed(other);
		end
		changed(b);
	elseif other and not other.ended then
		other.peer = nil;
		other.num, other.name = to, "";
		other.external = true;
		changed(other);
	end
end

-- the calls of the users' SIP devices: the PBX replacement hands on their signalling as lines "id\tfrom\tto\tstate"
-- in <state dir>/sip.events; a BYE to a device is its call id written to <state dir>/sip.bye
local state_dir = module:get_option_string("belribex_state_dir", "");
local sip_legs = {};       -- SIP call id -> leg

local function sip_signal(call_id, from, to, state)
	local leg = sip_legs[call_id];
	if (state == "invite" or state == "ringing") and not leg then
		local owner, num = from, to;
		if state == "ringing" then owner, num = to, from; end
		if not seed.users[owner] then return; end
		leg = new_leg(owner, { id = call_id; sip = call_id; num = num; name = name_of(num);
			direction = state == "invite" and "outgoing" or "incoming"; });
		sip_legs[call_id] = leg;
		changed(leg);
	elseif leg and state == "answered" then
		answer_leg(leg);
	elseif leg and state == "bye" then
		sip_legs[call_id] = nil;
		end_leg(leg, 16);
	end
end

local function sip_bye(leg)
	local f = io.open(state_dir .. "/sip.bye", "a");
	if f then f:write(leg.sip, "\n"); f:close(); end
	sip_legs[leg.sip] = nil;
	end_leg(leg, 16);
end

if state_dir ~= "" then
	local f = io.open(state_dir .. "/sip.events", "w");
	if f then f:close(); end
	local read = 0;
	module:add_timer(0.1, function()
		local events = io.open(state_dir .. "/sip.events", "r");
		if not events then return 0.1; end
		events:seek("set", read);
		for line in events:lines("L") do
			if line:sub(-1) ~= "\n" then break; end
			read = read + #line;
			sip_signal(line:match("^(.-)\t(.-)\t(.-)\t(.-)\n$"));
		end
		events:close();
		return 0.1;
	end);
end

local DTMF = "^[0-9%*#A-Da-d]$";

local ami_handlers = {};

function ami_handlers.originate(username, cmd)
	local to = cmd.attr.to;
	if not to or to == "" then return "modify", "bad-request", "originate needs 'to'"; end
	if to == "continuitycall" then
		-- the user's current call moves to the given device
		local device = cmd.attr.device;
		if not device or device == "" then return "modify", "bad-request", "continuitycall needs 'device'"; end
		for _, leg in ipairs(legs_of(username)) do
			if leg.state == "up" or leg.state == "hold" then
				if leg.sip then -- a SIP device's call rings on that device and leaves this one
					changed(new_leg(username, { direction = "incoming"; num = leg.num; name = leg.name; device = device; }));
					sip_bye(leg);
					return;
				end
				leg.device = device;
				changed(leg);
				return;
			end
		end
		return "cancel", "item-not-found", "No call to move";
	end
	originate(username, to, cmd.attr.device);
end

local function own_leg(username, cmd)
	local leg = cmd.attr.channel and calls[cmd.attr.channel];
	if not leg or leg.owner ~= username then return nil; end
	return leg;
end

function ami_handlers.hangup(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	local cause = (leg.state == "ring" and leg.direction == "incoming") and 21 or 16;
	hangup_with_peer(leg, cause);
end

function ami_handlers.answer(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	if leg.state ~= "ring" or leg.direction ~= "incoming" then
		return "cancel", "unexpected-request", "The call does not ring";
	end
	leg.device = cmd.attr.device or leg.device;
	answer(leg);
end

function ami_handlers.hold(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	if leg.state ~= "up" then return "cancel", "unexpected-request", "The call is not connected"; end
	leg.state = "hold";
	changed(leg);
end

function ami_handlers.unhold(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	if leg.state ~= "hold" then return "cancel", "unexpected-request", "The call is not on hold"; end
	leg.state = "up";
	changed(leg);
end

function ami_handlers.dtmf(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	local digit = cmd.attr.digit or "";
	if not digit:match(DTMF) then return "modify", "bad-request", "One digit of 0-9 * # A-D"; end
	if leg.state ~= "up" then return "cancel", "unexpected-request", "The call is not connected"; end
	leg.dtmf = (leg.dtmf or "") .. digit;
	module:log("info", "dtmf %s on %s (sent so far: %s)", digit, leg.channel, leg.dtmf);
end

function ami_handlers.forward(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	local to = cmd.attr.to;
	if not to or to == "" then return "modify", "bad-request", "forward needs 'to'"; end
	forward(leg, to);
end

ami_handlers["record-start"] = function(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	if leg.state == "ring" then return "cancel", "unexpected-request", "The call is not connected"; end
	leg.record = true;
	changed(leg);
end

ami_handlers["record-stop"] = function(username, cmd)
	local leg = own_leg(username, cmd);
	if not leg then return "cancel", "item-not-found", "No such channel"; end
	leg.record = false;
	changed(leg);
end

module:hook("iq-set/self/" .. NS_AMI .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local cmd = stanza.tags[1].tags[1];
	local handler = cmd and ami_handlers[cmd.name];
	if not handler then
		origin.send(error_reply(stanza, "cancel", "feature-not-implemented", "Unknown command"));
		return true;
	end
	local etype, condition, text = handler(origin.username, cmd);
	if etype then
		origin.send(error_reply(stanza, etype, condition, text));
	else
		origin.send(st.reply(stanza));
	end
	return true;
end);

-- =====================================================================================================================
-- devices: the user's app sessions and push registrations, as the PBX lists the user's registered devices

local push_store = module:open_store("belribex_push");   -- username -> { [appid] = { token, version, lang, platform, resource } }
local pushes_sent = {};                                   -- username -> count, for checks in the log

local function app_platform(resource)
	if not resource then return nil; end
	if resource:match("^cti%-android") then return "Android"; end
	if resource:match("^cti%-ios") then return "iOS"; end
	return nil;
end

local function device_name(platform, version)
	version = version and version:match("^%d+%.%d+[%.%d]*") or "1.0";
	return ("Belribex %s/%s"):format(platform, version);
end

local function device_list(username)
	local devices = {};
	local pushes = push_store:get(username) or {};
	local by_resource = {};
	for appid, p in pairs(pushes) do
		if p.resource then by_resource[p.resource] = appid; end
	end
	local listed = {};
	for resource, session in each_session(username) do
		local platform = app_platform(resource);
		if platform then
			local appid = by_resource[resource];
			local p = appid and pushes[appid];
			local port = "0";
			if session.conn and session.conn.clientport then
				local ok, value = pcall(session.conn.clientport, session.conn);
				if ok and value then port = tostring(value); end
			end
			local name = device_name(platform, p and p.version);
			devices[#devices + 1] = {
				id = ("%s:%s;br=%s;pn-tok=%s;pn-provider=%s"):format(session.ip or "127.0.0.1", port, name,
					p and p.token or "", p and "fcm" or "");
				name = name;
			};
			if appid then listed[appid] = true; end
		end
	end
	-- push-registered apps without a session stay reachable (by push)
	for appid, p in pairs(pushes) do
		if not listed[appid] then
			local name = device_name(p.platform or "Android", p.version);
			devices[#devices + 1] = {
				id = ("127.0.0.1:0;br=%s;pn-tok=%s;pn-provider=fcm"):format(name, p.token or "");
				name = name;
			};
		end
	end
	return devices;
end

local function send_devices(username)
	local msg = st.message({ type = "headline", from = host, id = new_id() })
		:tag("event", { xmlns = NS_DEVICES });
	for _, d in ipairs(device_list(username)) do
		msg:tag("item", { id = d.id, name = d.name }):up();
	end
	msg:up();
	send_to_sessions(username, msg);
end

-- a new available session gets the calls and devices; the other sessions get the new device list
module:hook("presence/initial", function(event)
	local origin = event.origin;
	local username = origin.username;
	if not seed.users[username] then return; end
	module:add_timer(0, function()
		if not origin.full_jid or not prosody.full_sessions[origin.full_jid] then return; end
		local elements = {};
		for _, leg in ipairs(legs_of(username)) do elements[#elements + 1] = call_element(leg); end
		local msg = st.message({ type = "headline", from = host, to = origin.full_jid, id = new_id() })
			:tag("event", { xmlns = NS_AMI, type = "state" });
		for _, el in ipairs(elements) do msg:add_child(el); end
		origin.send(msg);
		send_devices(username);
	end);
end);

module:hook("resource-unbind", function(event)
	local session = event.session;
	local username = session.username;
	if username and seed.users[username] and app_platform(session.resource) then
		module:add_timer(0, function() send_devices(username); end);
	end
end);

-- =====================================================================================================================
-- push, p1:push to the host: enable (token per app id) and disable

module:hook("iq-set/host/" .. NS_PUSH .. ":push", function(event)
	local origin, stanza = event.origin, event.stanza;
	local push = stanza.tags[1];
	local username = origin.username;
	local notification = push:get_child("notification");
	local token = notification and notification:get_child_text("id");
	local ptype = notification and notification:get_child_text("type") or "android";
	local appid = push:get_child_text("appid") or "";
	if not username or not token or token == "" then
		origin.send(error_reply(stanza, "modify", "bad-request", "The notification id (token) is missing"));
		return true;
	end
	local pushes = push_store:get(username) or {};
	pushes[appid] = {
		token = token;
		type = ptype;
		version = push:get_child_text("appVersion");
		lang = push:get_child_text("appLang");
		platform = app_platform(origin.resource) or (ptype == "ios" and "iOS" or "Android");
		resource = origin.resource;
	};
	push_store:set(username, pushes);
	module:log("info", "push enabled for %s (app %s, token %s)", username, appid, token);
	origin.send(st.reply(stanza));
	send_devices(username);
	return true;
end);

module:hook("iq-set/host/" .. NS_PUSH .. ":disable", function(event)
	local origin, stanza = event.origin, event.stanza;
	local username = origin.username;
	local appid = stanza.tags[1]:get_child_text("appid");
	local pushes = push_store:get(username) or {};
	if appid and appid ~= "" then pushes[appid] = nil; else pushes = {}; end
	push_store:set(username, next(pushes) and pushes or nil);
	module:log("info", "push disabled for %s (app %s)", username, appid or "all");
	origin.send(st.reply(stanza));
	send_devices(username);
	return true;
end);

-- a chat message for a user with no session goes to the user's push tokens (logged: the push service is outside)
local function push_notify(username, from, body)
	local pushes = push_store:get(username);
	if not pushes then return; end
	for appid, p in pairs(pushes) do
		pushes_sent[username] = (pushes_sent[username] or 0) + 1;
		module:log("info", "push to %s (app %s, token %s): from %s: %s", username, appid, p.token, from, body);
	end
end
shared.push_notify = push_notify;

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	local body = stanza:get_child_text("body");
	if body and event.username then push_notify(event.username, stanza.attr.from, body); end
end, 10);

-- =====================================================================================================================
-- own presence, urn:belribex:presence

local presence_store = module:open_store("belribex_presence"); -- username -> { show, status, location, until }
local presence_cache = {};

local SHOWS = { away = "away", dnd = "dnd", mur = "mur", xa = "mur" };
local SHOW_ON_WIRE = { away = "away", dnd = "dnd", mur = "xa" };

local function own_presence(username)
	local p = presence_cache[username];
	if not p then
		p = presence_store:get(username) or {};
		presence_cache[username] = p;
	end
	return p;
end

local function device_show(username)
	local show;
	for _, leg in ipairs(legs_of(username)) do
		if leg.state == "ring" and leg.direction == "incoming" then
			show = show or "ringing";
		else
			show = "talking";
		end
	end
	return show;
end

local function active_leg(username)
	for _, leg in ipairs(legs_of(username)) do
		if leg.state ~= "ring" then return leg; end
	end
	return legs_of(username)[1];
end

local function extra_element(username)
	local p = own_presence(username);
	local extra = st.stanza("extra", { xmlns = NS_PRESENCE });
	local dshow = device_show(username);
	if dshow then extra:text_tag("device-show", dshow); end
	if p.location then
		extra:tag("location")
			:text_tag("lat", p.location.lat or "")
			:text_tag("lng", p.location.lng or "")
			:text_tag("address", p.location.address or "")
			:up();
	end
	if p["until"] then extra:text_tag("until", datetime.datetime(p["until"])); end
	local leg = active_leg(username);
	if leg then
		extra:tag("connected-info")
			:text_tag("connected-id", leg.num or "")
			:text_tag("connected-name", leg.name or "")
			:up();
	end
	local u = seed.users[username];
	if u then
		extra:tag("profile_data")
			:text_tag("mail", u.email or "")
			:text_tag("auth_provider", "pbx")
			:text_tag("language", u.language or "")
			:up();
	end
	return extra;
end

local function presence_query(username)
	local p = own_presence(username);
	local q = st.stanza("query", { xmlns = NS_PRESENCE });
	if p.show then q:text_tag("show", p.show); end
	if p.status then q:text_tag("status", p.status); end
	q:add_child(extra_element(username));
	return q;
end

-- the user's presence as colleagues see it: show and status from the own presence, and the <extra>
local function decorate(stanza, username)
	local p = own_presence(username);
	if stanza.attr.type == nil then
		-- the own presence set on the PBX is the show and status colleagues see
		stanza:remove_children("show");
		stanza:remove_children("status");
		if p.show then stanza:add_direct_child(st.stanza("show"):text(SHOW_ON_WIRE[p.show])); end
		if p.status then stanza:add_direct_child(st.stanza("status"):text(p.status)); end
	end
	stanza:remove_children("extra", NS_PRESENCE);
	stanza:add_direct_child(extra_element(username));
end

local visitor_nick = {};    -- web visitor bare JID -> nick

local function on_presence_delivery(event)
	local stanza = event.stanza;
	local t = stanza.attr.type;
	if t ~= nil and t ~= "unavailable" then return; end
	if is_visitor_jid(stanza.attr.from) then
		local nick = stanza:get_child_text("nick", NS_NICK);
		if nick then visitor_nick[jid_bare(stanza.attr.from)] = nick; end
		return;
	end
	if not stanza.attr.to then return; end -- the user's own broadcast, before it is sent to each contact
	local username = user_of(stanza.attr.from);
	if username then decorate(stanza, username); end
end
module:hook("presence/bare", on_presence_delivery, 100);
module:hook("presence/full", on_presence_delivery, 100);

-- sends the user's presence again to the colleagues (after an own-presence or call change)
function broadcast_presence(username)
	local sent = false;
	for _, session in each_session(username) do
		if session.presence then
			sent = true;
			local pres = st.clone(session.presence);
			pres:maptags(function(tag)
				if tag.name == "delay" and tag.attr.xmlns == "urn:xmpp:delay" then return nil; end
				return tag;
			end);
			pres.attr.to = nil;
			pres.attr.from = session.full_jid;
			core_post_stanza(session, pres, true);
		end
	end
	if not sent then
		-- no chat session: colleagues get an unavailable presence carrying the call state
		local roster = rostermanager.load_roster(username, host);
		for contact, item in pairs(roster or {}) do
			if contact and (item.subscription == "both" or item.subscription == "from") then
				core_post_stanza(hosts[host], st.presence({
					from = username .. "@" .. host, to = contact, type = "unavailable" }), true);
			end
		end
	end
end

local until_timers = {};

local function schedule_until(username)
	local p = own_presence(username);
	if not p["until"] then return; end
	local stamp = p["until"];
	local wait = stamp - now();
	if wait < 0 then wait = 0; end
	until_timers[username] = stamp;
	module:add_timer(wait, function()
		local q = own_presence(username);
		if until_timers[username] ~= stamp or q["until"] ~= stamp then return; end
		-- the "until" time is reached: back to online
		presence_cache[username] = {};
		presence_store:set(username, nil);
		module:log("info", "own presence of %s back to online (until %s)", username, datetime.datetime(stamp));
		local push = st.iq({ type = "result", id = new_id() }):add_child(presence_query(username));
		send_to_sessions(username, push);
		broadcast_presence(username);
	end);
end

module:hook("iq-get/self/" .. NS_PRESENCE .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(st.reply(stanza):add_child(presence_query(origin.username)));
	return true;
end);

module:hook("iq-set/self/" .. NS_PRESENCE .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local username = origin.username;
	local q = stanza.tags[1];
	local show = q:get_child_text("show");
	local p = {
		show = show and SHOWS[show] or nil;
		status = q:get_child_text("status");
	};
	if p.status == "" then p.status = nil; end
	local extra = q:get_child("extra");
	if extra then
		local loc = extra:get_child("location");
		if loc then
			p.location = {
				lat = loc:get_child_text("lat");
				lng = loc:get_child_text("lng");
				address = loc:get_child_text("address");
			};
		end
		local until_text = extra:get_child_text("until");
		if until_text and until_text ~= "" then
			p["until"] = datetime.parse(until_text);
			if not p["until"] then
				origin.send(error_reply(stanza, "modify", "bad-request", "until is not a date-time"));
				return true;
			end
		end
	end
	presence_cache[username] = p;
	presence_store:set(username, next(p) and p or nil);
	module:log("info", "own presence of %s: show=%s status=%s", username, p.show or "online", p.status or "");
	origin.send(st.reply(stanza):add_child(presence_query(username)));
	-- the user's other sessions learn it too (as a result: the app reads presence queries from results)
	for _, session in each_session(username) do
		if session ~= origin then
			session.send(st.iq({ type = "result", id = new_id(), to = session.full_jid })
				:add_child(presence_query(username)));
		end
	end
	schedule_until(username);
	broadcast_presence(username);
	return true;
end);

for _, ext in ipairs(seed.order) do schedule_until(ext); end

-- =====================================================================================================================
-- web visitors ("kite"), urn:belribex:kite:manager

local kite_owner = {};   -- visitor bare JID -> extension the chat was transferred to

module:hook("iq-set/self/" .. NS_KITE .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local username = origin.username;
	local cmd = stanza.tags[1].tags[1];
	if cmd and cmd.name == "transfer" then
		local visitor, to = cmd.attr.jid and jid_bare(cmd.attr.jid), cmd.attr.to;
		if not visitor or not is_visitor_jid(visitor) then
			origin.send(error_reply(stanza, "modify", "bad-request", "jid is not a web visitor"));
			return true;
		end
		if not to or not seed.users[to] then
			origin.send(error_reply(stanza, "cancel", "item-not-found", "No such extension"));
			return true;
		end
		kite_owner[visitor] = to;
		module:log("info", "web chat of %s transferred by %s to %s", visitor, username, to);
		-- the new agent sees the visitor (with the visitor's nick) in the chat list
		local target = to .. "@" .. host;
		local vuser = bare_sessions[visitor];
		local shown = false;
		for _, session in pairs(vuser and vuser.sessions or {}) do
			if session.presence then
				local pres = st.clone(session.presence);
				pres.attr.to, pres.attr.from = target, session.full_jid;
				if not pres:get_child("nick", NS_NICK) and visitor_nick[visitor] then
					pres:add_direct_child(st.stanza("nick", { xmlns = NS_NICK }):text(visitor_nick[visitor]));
				end
				core_post_stanza(session, pres, true);
				shown = true;
			end
		end
		if not shown then
			local pres = st.presence({ from = visitor, to = target, type = "unavailable" });
			pres:text_tag("nick", visitor_nick[visitor] or jid_split(visitor), { xmlns = NS_NICK });
			core_post_stanza(hosts[host], pres);
		end
		origin.send(st.reply(stanza));
	elseif cmd and cmd.name == "delivered" then
		local chat, id = cmd.attr.jid, cmd.attr.id;
		if not chat or not id then
			origin.send(error_reply(stanza, "modify", "bad-request", "delivered needs jid and id"));
			return true;
		end
		-- the visitor gets a delivery receipt for the message
		core_post_stanza(hosts[host], st.message({ from = username .. "@" .. host, to = jid_bare(chat), id = new_id() })
			:tag("received", { xmlns = NS_RECEIPTS, id = id }):up());
		origin.send(st.reply(stanza));
	else
		origin.send(error_reply(stanza, "cancel", "feature-not-implemented", "Unknown command"));
	end
	return true;
end);

local function on_message_delivery(event)
	local stanza, origin = event.stanza, event.origin;
	local from, to = stanza.attr.from, stanza.attr.to;
	if not to then return; end
	-- a visitor's messages go to the agent the chat was transferred to
	if is_visitor_jid(from) then
		local owner = kite_owner[jid_bare(from)];
		if owner and user_of(to) and user_of(to) ~= owner then
			stanza.attr.to = owner .. "@" .. host;
			core_post_stanza(origin, stanza);
			return true;
		end
		return;
	end
end
module:hook("message/bare", on_message_delivery, 100);
module:hook("message/full", on_message_delivery, 100);

-- an agent closes the visitor's chat: the transfer ends, and so does the visitor's session once it has the headline
local function on_kite_close(event)
	local stanza = event.stanza;
	local q = stanza:get_child("query", NS_KITE);
	if not (q and q.attr.type == "close-session" and is_visitor_jid(stanza.attr.to)) then return; end
	local visitor = jid_bare(stanza.attr.to);
	kite_owner[visitor] = nil;
	module:log("info", "web chat of %s closed by %s", visitor, stanza.attr.from);
	local vuser = bare_sessions[visitor];
	for _, session in pairs(vuser and vuser.sessions or {}) do
		session.send(stanza);
		session:close();
	end
	return true;
end
module:hook("pre-message/bare", on_kite_close, 100);
module:hook("pre-message/full", on_kite_close, 100);

-- =====================================================================================================================
-- group-chat room list, p1:room:list to the host, with RSM paging (newest rooms first)

module:hook("iq-set/host/" .. NS_ROOMS .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local q = stanza.tags[1];
	local set = q:get_child("set", NS_RSM);
	local max = set and tonumber(set:get_child_text("max")) or 50;
	local before = set and set:get_child_text("before");
	local after = set and set:get_child_text("after");
	if before == "" then before = nil; end
	if after == "" then after = nil; end
	local rooms = shared.room_list and shared.room_list(origin.username .. "@" .. host) or {};
	-- rooms[] is sorted newest first; "before X" = the next older page, "after X" = the next newer one
	local from_i, to_i = 1, math.min(#rooms, max);
	if before then
		local at;
		for i, r in ipairs(rooms) do if r.cursor == before then at = i; break; end end
		if not at then
			origin.send(error_reply(stanza, "cancel", "item-not-found", "Unknown cursor"));
			return true;
		end
		from_i, to_i = at + 1, math.min(#rooms, at + max);
	elseif after then
		local at;
		for i, r in ipairs(rooms) do if r.cursor == after then at = i; break; end end
		if not at then
			origin.send(error_reply(stanza, "cancel", "item-not-found", "Unknown cursor"));
			return true;
		end
		from_i, to_i = math.max(1, at - max), at - 1;
	end
	local reply = st.reply(stanza):tag("query", { xmlns = NS_ROOMS });
	for i = from_i, to_i do
		local r = rooms[i];
		reply:tag("item", { jid = r.jid })
			:text_tag("affiliation", r.affiliation)
			:text_tag("missed", tostring(r.missed))
			:text_tag("date", datetime.datetime(r.when))
			:text_tag("subject", r.subject or "");
		if r.message then reply:text_tag("message", tostring(r.message)); end
		reply:up();
	end
	reply:tag("set", { xmlns = NS_RSM });
	if to_i >= from_i then
		reply:text_tag("first", rooms[from_i].cursor, { index = tostring(from_i - 1) })
			:text_tag("last", rooms[to_i].cursor);
	end
	reply:text_tag("count", tostring(#rooms)):up();
	origin.send(reply);
	return true;
end);

-- =====================================================================================================================
-- history, urn:xmpp:mam:1 (no 'to': the user's 1:1 archive, kept by mod_mam), answered in the form the app parses:
-- one result <chat xmlns='urn:xmpp:mam:1' with='peer'> per peer with flat <from|to id utc/><body/> pairs, then a
-- result <fin complete='true|false'><set><first/><last/><count/></set></fin>. The RSM cursor starts with the
-- message's time in epoch milliseconds (13 digits), then the archive id.

local archive = module:open_store(module:get_option_string("archive_store", "archive"), "archive");

local function history_form(query)
	local fields = {};
	local form = query:get_child("x", "jabber:x:data");
	for field in (form and form:childtags("field") or function() end) do
		fields[field.attr.var] = field:get_child_text("value");
	end
	local set = query:get_child("set", NS_RSM);
	local rsm = {};
	if set then
		rsm.max = tonumber(set:get_child_text("max"));
		rsm.after = set:get_child_text("after");
		local before = set:get_child("before");
		if before then rsm.before = before:get_text() or ""; end
	end
	return fields, rsm;
end
shared.history_form = history_form;

local function cursor_of(item)
	return ("%013d"):format(math.floor(item.when * 1000 + 0.5)) .. item.key;
end

-- utc as the app reads it: "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'" where the 6 digits are taken as milliseconds
local function utc_of(when)
	local secs = math.floor(when);
	local ms = math.floor((when - secs) * 1000 + 0.5);
	return os.date("!%Y-%m-%dT%H:%M:%S", secs) .. (".%06d"):format(ms) .. "Z";
end

-- items[]: { key, when, with, stanza, outgoing }; picks the page and sends the <chat> results and the <fin>
local function send_history(origin, request, with_of, items, fields, rsm)
	local page, complete = {}, true;
	local max = rsm.max or 50;
	if rsm.before ~= nil then
		-- the last <max> items (before the cursor, or up to 'end')
		local stop = #items;
		if rsm.before ~= "" then
			stop = 0;
			for i, item in ipairs(items) do
				if item.key == rsm.before:sub(14) then stop = i - 1; break; end
			end
		end
		local start = math.max(1, stop - max + 1);
		for i = start, stop do page[#page + 1] = items[i]; end
		complete = start <= 1;
	else
		local start = 1;
		if rsm.after and rsm.after ~= "" then
			local key, ms = rsm.after:sub(14), tonumber(rsm.after:sub(1, 13));
			start = nil;
			for i, item in ipairs(items) do
				if item.key == key then start = i + 1; break; end
			end
			if not start then -- the cursor's item is gone: go by its time
				start = #items + 1;
				for i, item in ipairs(items) do
					if ms and item.when * 1000 > ms then start = i; break; end
				end
			end
		end
		for i = start, math.min(#items, start + max - 1) do page[#page + 1] = items[i]; end
		complete = start + max - 1 >= #items;
	end
	-- one <chat> per conversation, in the order of their first message
	local order, chats = {}, {};
	for _, item in ipairs(page) do
		local with = with_of(item);
		local chat = chats[with];
		if not chat then
			chat = st.stanza("chat", { xmlns = NS_MAM1, with = with });
			chats[with] = chat;
			order[#order + 1] = with;
		end
		chat:tag(item.outgoing and "to" or "from", {
			id = item.stanza.attr.id or item.key;
			utc = utc_of(item.when);
		}):up();
		chat:text_tag("body", item.stanza:get_child_text("body"));
	end
	for _, with in ipairs(order) do
		origin.send(st.reply(request):add_child(chats[with]));
	end
	local fin = st.stanza("fin", { xmlns = NS_MAM1, complete = complete and "true" or "false" })
		:tag("set", { xmlns = NS_RSM });
	if #page > 0 then
		fin:text_tag("first", cursor_of(page[1])):text_tag("last", cursor_of(page[#page]));
	end
	fin:text_tag("count", tostring(#page)):up();
	origin.send(st.reply(request):add_child(fin));
end
shared.send_history = send_history;

local function bounds(fields)
	local start = fields.start and datetime.parse(fields.start);
	local stop = fields["end"] and datetime.parse(fields["end"]);
	return start and math.floor(start) or nil, stop and math.ceil(stop) or nil;
end
shared.history_bounds = bounds;

module:hook("iq-set/self/" .. NS_MAM1 .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local username = origin.username;
	local fields, rsm = history_form(stanza.tags[1]);
	local with = fields.with and jid_bare(fields.with) or nil;
	local start, stop = bounds(fields);
	local data, err = archive:find(username, { with = with, start = start, ["end"] = stop });
	if not data then
		origin.send(error_reply(stanza, "cancel", "internal-server-error", err));
		return true;
	end
	local own = username .. "@" .. host;
	local items = {};
	for key, message, when, peer in data do
		if message.name == "message" and message:get_child_text("body") then
			items[#items + 1] = {
				key = key; when = when; with = peer; stanza = message;
				outgoing = jid_bare(message.attr.from) == own;
			};
		end
	end
	send_history(origin, stanza, function(item) return item.with; end, items, fields, rsm);
	return true;
end, 10);

-- =====================================================================================================================
-- ready line, and the stop when the parent process ends

local function parent_pid()
	local f = io.open("/proc/self/stat", "r");
	if not f then return nil; end
	local line = f:read("*l");
	f:close();
	return line and tonumber(line:match("%) %S+ (%d+)"));
end

module:hook_global("server-started", function()
	local port = module:get_option_number("belribex_port", 5223);
	io.stdout:write(("xmpp: listening on tls://localhost:%d port %d\n"):format(port, port));
	io.stdout:flush();
	local first = parent_pid();
	if first and first > 1 then
		module:add_timer(1, function()
			if parent_pid() ~= first then
				module:log("info", "the parent process ended: stopping");
				prosody.main_thread:run(function() prosody.shutdown("parent process ended"); end);
				return;
			end
			return 1;
		end);
	end
end);

module:log("info", "belribex module loaded on %s (%d users, group chats on %s)", host, #seed.order, muc_host);
