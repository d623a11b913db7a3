-- Stand-in for the app's chat server (Config.CHAT_DOMAIN:5222, rooms at Config.CHAT_ROOM_DOMAIN):
-- Debian's prosody 0.12, set up for the app's smack 3.2.1 client (ChatConn): no TLS, non-SASL
-- login (XEP-0078) as the user's PersonalID with any password, stanzas large enough for the
-- pictures and voice clips that travel inside messages, and groupchat rooms made by a plain
-- presence join (mod_muc_plain_join, in this folder). Everything is kept in memory.
-- Start it as the prosody user with the absolute path of this file (see the README):
--   runuser -u prosody -- prosody -F --config "$PWD/stubs/prosody/prosody.cfg.lua"
-- CHAT_IP picks the address it listens on (127.0.0.1 unless set).

pidfile = "/tmp/ggs-prosody-" .. (ENV_CHAT_IP or "127.0.0.1") .. ".pid"
data_path = "/tmp"
certificates = "/etc/prosody/certs"
plugin_paths = { prosody.paths.config }
log = { warn = "*console" }

interfaces = { ENV_CHAT_IP or "127.0.0.1" }
c2s_ports = { 5222 }
http_ports = {}
https_ports = {}

modules_enabled = { "roster"; "legacyauth"; "saslauth"; "disco" }
modules_disabled = { "tls"; "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "insecure"
insecure_open_authentication = "Yes please, I know what I'm doing!"
storage = "memory"
c2s_stanza_size_limit = 4 * 1024 * 1024
c2s_unauthed_stanza_size_limit = 4 * 1024 * 1024

VirtualHost "chat.service.example"

Component "rooms.chat.service.example" "muc"
	modules_enabled = { "muc_plain_join" }
	muc_room_locking = false
	restrict_room_creation = false
