-- Part of the chat server stand-in (prosody.cfg.lua): the app joins a room with a plain presence
-- (groupchat 1.0), and prosody makes a room only for a join holding the MUC <x/>; this adds it.
module:hook("presence/full", function (event)
	local stanza = event.stanza;
	if stanza.attr.type == nil and not stanza:get_child("x", "http://jabber.org/protocol/muc") then
		stanza:tag("x", { xmlns = "http://jabber.org/protocol/muc" }):up();
	end
end, 10);
