-- The XMPP server set-up for tests and tries (prosody is the real server; this module is not the real PBX): the
-- PBX's additions to group chats, loaded on the MUC component (the groupChatDomain) next to prosody's mod_muc and
-- mod_muc_mam:
--   * every group message carries the sender's own address, <addresses xmlns='http://jabber.org/protocol/address'>
--     <address type='ofrom' jid='ext@domain'/></addresses>, which the app uses for the sender and for typing;
--   * the room list for p1:room:list (answered by mod_belribex on the main host): the user's rooms with the
--     user's affiliation, the messages the user has not read yet (after the user's last displayed marker or own
--     message), the last message and its date, the subject; newest first, with RSM cursors;
--   * a member may give up the own membership (muc#admin, own JID to affiliation 'none'), as the app does to
--     leave a group chat, whatever the member's affiliation;
--   * group history, urn:xmpp:mam:1 to the room, answered like the 1:1 history (<chat> results, then <fin>);
--   * a group message for a member not in the room goes to the member's push tokens (see mod_belribex).
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;

local hosts = prosody.hosts;
local shared = module:shared("/belribex/shared");
local archive = module:open_store("muc_log", "archive");

local NS_ADDRESS = "http://jabber.org/protocol/address";
local NS_MARKERS = "urn:xmpp:chat-markers:0";
local NS_MUC_USER = "http://jabber.org/protocol/muc#user";

local function muc()
	return hosts[module.host].modules.muc;
end

local read_at = {};   -- room JID -> { [member bare JID] = time read up to }

local function mark_read(room_jid, member)
	local r = read_at[room_jid] or {};
	r[member] = os.time();
	read_at[room_jid] = r;
end

-- the sender of an archived group message: its ofrom address, else the muc#user item of the archive
local function sender_of(message)
	local addresses = message:get_child("addresses", NS_ADDRESS);
	if addresses then
		for address in addresses:childtags("address", NS_ADDRESS) do
			if address.attr.type == "ofrom" and address.attr.jid then return jid_bare(address.attr.jid); end
		end
	end
	local x = message:get_child("x", NS_MUC_USER);
	local item = x and x:get_child("item");
	return item and item.attr.jid and jid_bare(item.attr.jid) or nil;
end

module:hook("muc-room-created", function(event)
	event.room._data.belribex_created = os.time();
end);

module:hook("muc-occupant-groupchat", function(event)
	local stanza, room = event.stanza, event.room;
	local from = jid_bare(event.from);
	stanza:remove_children("addresses", NS_ADDRESS);
	stanza:add_direct_child(st.stanza("addresses", { xmlns = NS_ADDRESS })
		:tag("address", { type = "ofrom", jid = from }):up());
	local body = stanza:get_child_text("body");
	if body or stanza:get_child("displayed", NS_MARKERS) then
		mark_read(room.jid, from);
	end
	if body then
		if shared.sms_outgoing then shared.sms_outgoing(room, from, body); end
		-- members who are not in the room get a push
		if shared.push_notify then
			local present = {};
			for _, occupant in room:each_occupant() do present[occupant.bare_jid] = true; end
			for member, affiliation in room:each_affiliation() do
				local node, h = jid_split(member);
				if node and h == shared.main_host and affiliation ~= "outcast" and not present[member] then
					shared.push_notify(node, room.jid, body);
				end
			end
		end
	end
end, 10);

-- the rooms of a user, newest first: { jid, affiliation, missed, when, subject, message, cursor }
shared.room_list = function(user_bare)
	local list = {};
	for room in muc().each_room() do
		local affiliation = room:get_affiliation(user_bare);
		if affiliation and affiliation ~= "outcast" and not room._data.destroyed then
			local read = read_at[room.jid] and read_at[room.jid][user_bare] or 0;
			local last, last_when, missed, counting = nil, nil, 0, true;
			local data = archive:find((jid_split(room.jid)), { with = "message<groupchat", reverse = true });
			for _, message, when in (data or function() end) do
				if message:get_child_text("body") then
					if not last then last, last_when = message, when; end
					if counting then
						if when <= read or sender_of(message) == user_bare then
							counting = false;
						else
							missed = missed + 1;
						end
					end
					if not counting then break; end
				end
			end
			local message;
			if last then
				message = st.clone(last);
				message.attr.xmlns = "jabber:client";
				message.attr.to = user_bare;
				message:remove_children("x", NS_MUC_USER);
			end
			local _, subject = room:get_subject();
			list[#list + 1] = {
				jid = room.jid;
				affiliation = affiliation;
				missed = missed;
				when = last_when or room._data.belribex_created or 0;
				subject = subject or "";
				message = message;
			};
		end
	end
	table.sort(list, function(a, b)
		if a.when ~= b.when then return a.when > b.when; end
		return a.jid < b.jid;
	end);
	for _, r in ipairs(list) do
		r.cursor = ("%013d"):format(math.floor(r.when * 1000)) .. ":" .. r.jid;
	end
	return list;
end;

-- a member gives up the own membership (the app's "leave group chat"), whatever the affiliation
module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local items = {};
	for item in stanza.tags[1]:childtags("item") do items[#items + 1] = item; end
	if #items ~= 1 or items[1].attr.affiliation ~= "none" or not items[1].attr.jid then return; end
	local actor = jid_bare(stanza.attr.from);
	if jid_bare(items[1].attr.jid) ~= actor then return; end
	local room = muc().get_room_from_jid(jid_bare(stanza.attr.to));
	if not room or not room:get_affiliation(actor) then return; end
	local ok, etype, condition = room:set_affiliation(true, actor, "none", items[1]:get_child_text("reason"));
	if ok then
		module:log("info", "%s left %s", actor, room.jid);
		origin.send(st.reply(stanza));
	else
		origin.send(st.error_reply(stanza, etype, condition));
	end
	return true;
end, 10);

-- group history, urn:xmpp:mam:1 to the room
module:hook("iq-set/bare/urn:xmpp:mam:1:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local room = muc().get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local requester = jid_bare(stanza.attr.from);
	if not room:get_affiliation(requester) and not room:get_occupant_jid(stanza.attr.from) then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "Not a member of this group chat"));
		return true;
	end
	local fields, rsm = shared.history_form(stanza.tags[1]);
	local start, stop = shared.history_bounds(fields);
	local data, err = archive:find((jid_split(room.jid)), { with = "message<groupchat", start = start, ["end"] = stop });
	if not data then
		origin.send(st.error_reply(stanza, "cancel", "internal-server-error", err));
		return true;
	end
	local items = {};
	for key, message, when in data do
		if message:get_child_text("body") then
			items[#items + 1] = {
				key = key; when = when; stanza = message;
				outgoing = sender_of(message) == requester;
			};
		end
	end
	shared.send_history(origin, stanza, function() return room.jid; end, items, fields, rsm);
	return true;
end, 10);

module:log("info", "belribex group-chat additions loaded on %s", module.host);
