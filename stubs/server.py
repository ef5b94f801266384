#!/usr/bin/env python3
"""A plain stand-in for the agents server, for tests and the demo start.

The Angels app talks to one server that cannot be had here. This small program answers the same
HTTP routes on 127.0.0.1, keeps all state in memory and computes every answer from the requests it
gets: an agent created is listed, start/stop change its status, a PUT config is what the next GET
returns, a chat message gets a reply made from it, and so on. A little state is seeded so the
screens show something (agents "atlas" and "nova", a cron with an output in the inbox, a messenger
account with a chat and a pending secretary action, a group, workspace files, a saved note).

Usage: python3 stubs/server.py [PORT] [--code ABC123] [--key KEY] [--port-file FILE] [--quiet]
  PORT 0 (the default) picks a free port. stdout starts with "PORT <n>", "CODE <c>" and "KEY <k>";
  --port-file also writes the port number to FILE once the server listens.
Auth: POST api/pair/validate {"code"} answers the API key for the code given with --code; every
other call needs "Authorization: Bearer <key>" and gets HTTP 401 without it.
Errors are HTTP 200 {"success": false, "error": "..."}; an unknown route is 404, a body that is not
JSON 400, and POST api/pair/authorize answers 400 unless the code has 6 letters or digits.

Stand-in rules worth knowing:
  * GET api/agents/{n}/qr/code answers "qr": null for the first poll after POST .../qr, then a
    string. A messenger WhatsApp account links on its fourth GET .../pairing.
  * A chat reply quotes the message; a message starting with open|share|copy|toast|notify|dial also
    gets an app-action marker ~~<marker>~~{json}~~ (see --app-marker). The chat stream is
    POST api/agents/{n}/converse/stream (text/event-stream: receipt, status, reply, done).
  * A group message gets an immediate reply from every @mentioned running member, else from the
    first running member; the long poll wakes at once.
  * A coding prompt yields events; a prompt with write/create/edit/fix/add/change asks a permission,
    one with ask/choose an elicitation. An image rebuild takes 3 seconds.
  * A messenger message sent through a stopped or unlinked account is stored as "failed"; retry
    sends it again.
"""
import argparse
import base64
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import traceback
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Condition()  # guards S; notify_all() wakes the groups long poll
S = {}  # the whole in-memory state, built by seed()
CONF = {"code": "", "key": "", "marker": "melbetor-app"}
ROUTES = []  # (method, compiled pattern, handler), tried in order

class Fail(Exception):
    """Raised by a handler; answered as HTTP 200 {"success": false, "error": message}."""

class Raw:
    def __init__(self, body, ctype="application/octet-stream", status=200):
        self.body, self.ctype, self.status = body, ctype, status

class Events:
    def __init__(self, frames):
        self.frames = frames

def route(method, pattern):
    def register(fn):
        ROUTES.append((method, re.compile("api/" + pattern.replace("{}", "([^/]+)")), fn))
        return fn
    return register

def agent_route(method, pattern):
    """Route under api/agents/{name}/; the handler gets the agent record instead of the name."""
    def register(fn):
        route(method, "agents/{}/" + pattern)(lambda req, name, *rest: fn(req, agent(name), *rest))
        return fn
    return register

def need(value, message):
    if not value:
        raise Fail(message)
    return value

def arg(req, key, default=""):
    return str(req.body.get(key, default)).strip()

def ok(**extra):
    return {"success": True, "error": "", **extra}

def fail(message, **extra):
    return {"success": False, "error": message, **extra}

def now():
    return time.time()

def iso(ts=None):
    return datetime.fromtimestamp(now() if ts is None else ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def stamp(ts=None, fmt="%Y-%m-%dT%H:%M:%S"):
    return datetime.fromtimestamp(now() if ts is None else ts).strftime(fmt)

def next_id(kind):
    S["ids"][kind] = S["ids"].get(kind, 0) + 1
    return S["ids"][kind]

def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")

def png(width, height, color):
    rows = b"".join(b"\x00" + bytes(c for x in range(width) for c in color(x, y)) for y in range(height))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ── Pairing and agents ────────────────────────────────────────────────────────

AGENT_FIELDS = ("name", "status", "running", "bridge", "port", "whatsapp", "whatsapp_transport", "phone", "lang",
                "persona", "telegram", "type")
MEDIA_DEFAULTS = {"vision_provider": "", "vision_model": "", "vision_timeout": "30", "vision_download_timeout": "30",
                  "stt_enabled": "true", "stt_provider": "local", "stt_model": "", "stt_language": "",
                  "tts_provider": "edge", "tts_voice": "", "tts_model": "", "auto_tts": "false"}
CLOUD_DEFAULTS = {"transport": "whatsapp-cloud", "webhook_url": "", "webhook_port": 8090, "phone_number_id": "",
                  "access_token": "", "app_secret": "", "verify_token": "", "waba_id": "", "allow_all_users": True,
                  "allowed_users": ""}
EMAIL_DEFAULTS = {"enabled": False, "imap_server": "imap.gmail.com", "imap_port": 993, "smtp_server": "smtp.gmail.com",
                  "smtp_port": 587, "email_address": "", "password": "", "notify_numbers": "", "auto_forward": False}
MODEL_DEFAULTS = {"provider": "", "model": "", "reasoning": "medium", "base_url": "", "api_key": ""}
PAST = {"start": "started", "stop": "stopped", "restart": "restarted"}
TOOLSETS = ["web", "terminal", "file", "vision", "image_gen", "browser", "delegation", "memory", "skills", "cronjob",
            "session_search"]

def new_agent(name, lang="en", whatsapp=False, telegram_token="", persona=""):
    return {
        "name": name, "status": "running", "running": True, "bridge": "disconnected" if whatsapp else "none",
        "port": str(8100 + next_id("port")), "whatsapp": whatsapp, "whatsapp_transport": "whatsapp", "phone": "",
        "lang": lang, "persona": persona, "telegram": "connected" if telegram_token else "", "type": "container",
        "paired": False, "qr": None, "tg_token": telegram_token, "tg_running": bool(telegram_token),
        "model": dict(MODEL_DEFAULTS, provider="anthropic", model="claude-sonnet-4"),
        "disabled_toolsets": [], "permissions": {"admin": [], "user_commands": ["help", "whoami"]},
        "soul": f"# {name}\n\nYou are {name}, a helpful agent.\n", "env": f"AGENT_NAME={name}\nTZ=UTC\n",
        "media": dict(MEDIA_DEFAULTS), "allowlist": {"numbers": ""}, "groups": {"enabled": False},
        "tg_allowlist": {"users": ""}, "tg_groups": {"enabled": False}, "cloud": dict(CLOUD_DEFAULTS),
        "email": dict(EMAIL_DEFAULTS), "forward": {"channels": {}}, "feed": [], "crons": [], "queue": [],
        "chats": {}, "wa_sessions": {}, "logs": [], "shells": {}, "build": None,
        "mail": [{"from": "welcome@angels.local", "subject": f"Welcome, {name}", "body": "Your mailbox is connected."}],
        "profile": {"display_name": "", "description": "", "photo": None},
    }

def agent(name):
    return need(S["agents"].get(unquote(name)), f"Agent '{unquote(name)}' not found")

def agent_json(a):
    return {k: a[k] for k in AGENT_FIELDS}

def log(a, line):
    a["logs"].append(f"{stamp(fmt='%Y-%m-%d %H:%M:%S')} [{a['name']}] {line}")
    del a["logs"][:-500]

def set_running(a, running):
    a["running"], a["status"] = running, "running" if running else "stopped"
    if a["whatsapp"]:
        a["bridge"] = "connected" if running and a["paired"] else "disconnected"
    a["telegram"] = ("connected" if running and a["tg_running"] else "stopped") if a["tg_token"] else ""

def need_running(a):
    need(a["running"], f"{a['name']} is not running; start it first")

@route("POST", "pair/validate")
def pair_validate(req):
    need(arg(req, "code").upper() == CONF["code"], "Invalid or expired pairing code")
    return ok(api_key=CONF["key"], message="Paired")

@route("POST", "pair/authorize")
def pair_authorize(req):
    code = arg(req, "code").upper()
    if not re.fullmatch(r"[A-Z0-9]{6}", code):
        return Raw(json.dumps(fail("A 6-character code is needed")).encode(), "application/json", 400)
    S["authorized"].append(code)
    return ok(message=f"Session {code} authorized")

@route("GET", "agents")
def list_agents(req):
    agents = [agent_json(a) for a in S["agents"].values()]
    active = sum(1 for a in agents if a["running"])
    return {"total": len(agents), "active": active, "stopped": len(agents) - active, "agents": agents}

@route("POST", "agents/create")
def create_agent(req):
    name = arg(req, "name")
    need(re.fullmatch(r"[a-z0-9][a-z0-9_-]{0,31}", name), "Use 1-32 lowercase letters, digits, - or _ for the name")
    need(name not in S["agents"], f"Agent '{name}' already exists")
    ch = req.body.get("channels") or {}
    a = new_agent(name, req.body.get("lang", "en"), bool(ch.get("whatsapp") or ch.get("whatsapp_cloud")),
                  ch.get("telegram_token", "") if ch.get("telegram") else "")
    a["whatsapp_transport"] = "whatsapp-cloud" if ch.get("whatsapp_cloud") else "whatsapp"
    source = S["agents"].get(req.body.get("import_from") or "")
    if source:
        a["soul"], a["persona"] = source["soul"].replace(source["name"], name), source["persona"]
        if req.body.get("import_skills"):
            a["disabled_toolsets"] = list(source["disabled_toolsets"])
    S["agents"][name] = a
    log(a, f"created from template {req.body.get('template', 'base')}" + (f", from {source['name']}" if source else ""))
    return ok(name=name)

@route("GET", "agents/{}")
def get_agent(req, name):
    return agent_json(agent(name))

@route("DELETE", "agents/{}")
def delete_agent(req, name):
    del S["agents"][agent(name)["name"]]
    return ok(message=f"Agent '{unquote(name)}' deleted")

@agent_route("POST", "qr")
def request_qr(req, a):
    need_running(a)
    a["qr"] = {"polls": 0, "code": f"2@{secrets.token_urlsafe(24)},{a['name']},{int(now())}"}
    log(a, "WhatsApp link QR requested")
    return ok(action="qr", container=f"angels-{a['name']}", output="QR requested")

@agent_route("GET", "qr/code")
def get_qr(req, a):
    if a["qr"]:
        a["qr"]["polls"] += 1
    ready = bool(a["qr"]) and a["qr"]["polls"] > 1
    return {"name": a["name"], "qr": a["qr"]["code"] if ready else None, "source": "bridge" if ready else None}


# ── Agent config (GET answers what the last PUT stored) ──────────────────────

def config_routes(segment, key, defaults, view=None, required=(), put=True):
    agent_route("GET", segment)(lambda req, a: view(a) if view else {"name": a["name"], **a[key]})
    if put:
        @agent_route("PUT", segment)
        def put_config(req, a):
            missing = [k for k in required if k not in req.body]
            need(not missing, "Missing " + ", ".join(missing))
            a[key] = {**defaults, **{k: v for k, v in req.body.items() if k in defaults}}
            log(a, f"{segment} updated")
            return ok()

def flag_view(key, field, out):
    return lambda a: {"name": a["name"], **{name: fn(a[key][field]) for name, fn in out.items()}}

config_routes("model", "model", MODEL_DEFAULTS, required=("provider", "model"))
config_routes("permissions", "permissions", {"admin": [], "user_commands": ["help", "whoami"]})
config_routes("media", "media", MEDIA_DEFAULTS)
config_routes("forward", "forward", {"channels": {}})
config_routes("allowlist", "allowlist", {"numbers": ""}, flag_view(
    "allowlist", "numbers", {"numbers": str, "enabled": lambda v: bool(v.strip())}), ("numbers",))
config_routes("telegram-allowlist", "tg_allowlist", {"users": ""}, flag_view(
    "tg_allowlist", "users", {"users": str, "enabled": lambda v: bool(v.strip())}), ("users",))
config_routes("groups", "groups", {"enabled": False}, flag_view(
    "groups", "enabled", {"policy": lambda v: "open" if v else "disabled", "open": bool}), ("enabled",))
config_routes("telegram-groups", "tg_groups", {"enabled": False}, flag_view(
    "tg_groups", "enabled", {"open": bool}), ("enabled",))
config_routes("email", "email", EMAIL_DEFAULTS, lambda a: {
    "name": a["name"], **{k: v for k, v in a["email"].items() if k != "password"},
    "has_password": bool(a["email"]["password"])}, put=False)
config_routes("whatsapp-cloud", "cloud", CLOUD_DEFAULTS, lambda a: {
    "name": a["name"], **a["cloud"], "enabled": a["whatsapp"] and a["whatsapp_transport"] == "whatsapp-cloud",
    "running": a["running"] and a["whatsapp_transport"] == "whatsapp-cloud",
    "has_credentials": bool(a["cloud"]["phone_number_id"] and a["cloud"]["access_token"])}, put=False)

@agent_route("PUT", "whatsapp-cloud")
def put_cloud(req, a):
    a["cloud"] = {**CLOUD_DEFAULTS, **{k: v for k, v in req.body.items() if k in CLOUD_DEFAULTS}}
    a["whatsapp_transport"] = a["cloud"]["transport"]
    a["whatsapp"] = a["whatsapp"] or a["whatsapp_transport"] == "whatsapp-cloud"
    log(a, f"WhatsApp transport set to {a['whatsapp_transport']}")
    return ok()

@agent_route("PUT", "email")
def put_email(req, a):
    old = a["email"]["password"]
    a["email"] = {**EMAIL_DEFAULTS, **{k: v for k, v in req.body.items() if k in EMAIL_DEFAULTS}}
    a["email"]["password"] = a["email"]["password"] or old  # a blank password keeps the saved one
    log(a, "email updated")
    return ok()

for _text_key in ("soul", "env"):
    config_routes(_text_key, _text_key, {}, lambda a, key=_text_key: {"name": a["name"], "content": a[key]}, put=False)

    @agent_route("PUT", _text_key)
    def put_text(req, a, key=_text_key):
        need(isinstance(req.body.get("content"), str), "Missing content")
        a[key] = req.body["content"]
        log(a, f"{key} saved ({len(a[key])} chars)")
        return ok()

@agent_route("GET", "tools")
def get_tools(req, a):
    return {"name": a["name"], "disabled_toolsets": a["disabled_toolsets"]}

@agent_route("PUT", "tools")
def put_tools(req, a):
    toolset, enable = need(arg(req, "toolset"), "Missing toolset"), bool(req.body.get("enable"))
    need(toolset in TOOLSETS, f"Unknown toolset '{toolset}' (known: {', '.join(TOOLSETS)})")
    a["disabled_toolsets"] = [t for t in a["disabled_toolsets"] if t != toolset] + ([] if enable else [toolset])
    log(a, f"toolset {toolset} {'enabled' if enable else 'disabled'}")
    return ok()

@agent_route("GET", "logs")
def get_logs(req, a):
    tail = int(req.query.get("tail") or 200)
    return {"name": a["name"], "logs": "\n".join(a["logs"][-tail:] if tail > 0 else [])}

@agent_route("GET", "profile")
def get_profile(req, a):
    p = a["profile"]
    return {"display_name": p["display_name"] or a["name"], "description": p["description"], "photo": p["photo"]}

@agent_route("PUT", "profile")
def put_profile(req, a):
    a["profile"].update(display_name=arg(req, "display_name"), description=arg(req, "description"))
    return ok()

@agent_route("PUT", "profile-photo")
def put_photo(req, a):
    a["profile"]["photo"] = req.body.get("photo") or None
    return ok(message="Photo removed" if a["profile"]["photo"] is None else "Photo saved")


# ── Telegram and WhatsApp ─────────────────────────────────────────────────────

@agent_route("GET", "telegram")
def get_telegram(req, a):
    token, running = a["tg_token"], a["running"] and a["tg_running"] and bool(a["tg_token"])
    return {"enabled": bool(token), "bot_token": token, "has_token": bool(token), "running": running,
            "status": "running" if running else "stopped" if token else "not configured",
            "info": {"bot": f"@{a['name']}_bot"} if token else {}}

@agent_route("PUT", "telegram")
def put_telegram(req, a):
    token = arg(req, "bot_token")
    if not re.fullmatch(r"\d{5,}:[A-Za-z0-9_-]{10,}", token):
        return {"success": False, "bridge": {"success": False, "message": "Invalid bot token (expected 123456:ABC...)"}}
    a["tg_token"], a["tg_running"] = token, True
    set_running(a, a["running"])
    log(a, "telegram token saved")
    return {"success": True, "bridge": {"success": True, "message": f"Bot @{a['name']}_bot connected"}}

@agent_route("POST", "telegram/(start|stop|restart)")
def telegram_action(req, a, action):
    need(a["tg_token"], "Telegram is not configured")
    if action != "stop":
        need_running(a)
    a["tg_running"] = action != "stop"
    set_running(a, a["running"])
    log(a, f"telegram {action}")
    return ok(message=f"Telegram {PAST[action]}")

@agent_route("GET", "whatsapp")
def whatsapp_status(req, a):
    return {"enabled": a["whatsapp"], "paired": a["paired"], "running": a["bridge"] == "connected",
            "status": a["bridge"], "info": {"phone": a["phone"], "transport": a["whatsapp_transport"]}}

@agent_route("POST", "whatsapp/(start|stop)")
def whatsapp_action(req, a, action):
    need(a["whatsapp"], "WhatsApp is not enabled for this agent")
    if action == "start":
        need_running(a)
    a["bridge"] = ("connected" if a["paired"] else "waiting_qr") if action == "start" else "disconnected"
    log(a, f"whatsapp bridge {a['bridge']}")
    return ok(message=f"Bridge {a['bridge']}")


# ── WhatsApp session files and chat sessions ─────────────────────────────────

@agent_route("GET", "sessions")
def list_sessions(req, a):
    return {"name": a["name"], "sessions": [
        {"name": f, "display_name": s["display_name"], "kind": s["kind"], "modified": s["modified"],
         "size": sum(len(m["content"]) for m in s["messages"])} for f, s in a["wa_sessions"].items()]}

@agent_route("DELETE", "sessions")
def clear_sessions(req, a):
    count = len(a["wa_sessions"])
    a["wa_sessions"].clear()
    return ok(message=f"{count} sessions deleted")

@agent_route("GET", "sessions/{}")
def session_content(req, a, file):
    s = need(a["wa_sessions"].get(unquote(file)), "Session not found")
    return {"name": a["name"], "file": unquote(file), "messages": s["messages"]}

@agent_route("DELETE", "sessions/{}")
def delete_session(req, a, file):
    need(a["wa_sessions"].pop(unquote(file), None), "Session not found")
    return ok()

@agent_route("POST", "sessions/{}/send")
def session_send(req, a, file):
    s = need(a["wa_sessions"].get(unquote(file)), "Session not found")
    text = need(arg(req, "message"), "Empty message")
    s["messages"].append({"role": "assistant", "content": text})
    s["modified"] = iso()
    log(a, f"sent to {s['display_name']}: {text[:60]}")
    return ok()

@agent_route("GET", "chat-sessions")
def chat_sessions(req, a):
    def info(sid, c):
        first_user = next((m["content"] for m in c["messages"] if m["role"] == "user"), "")
        last = c["messages"][-1]["content"][:120] if c["messages"] else None
        return {"id": sid, "preview": first_user[:80], "message_count": len(c["messages"]),
                "updated_at": iso(c["updated"]), "last_message": last}
    ordered = sorted(a["chats"].items(), key=lambda kv: kv[1]["updated"], reverse=True)
    return {"name": a["name"], "sessions": [info(sid, c) for sid, c in ordered]}

@agent_route("GET", "chat-sessions/{}")
def chat_session(req, a, sid):
    c = need(a["chats"].get(unquote(sid)), "Chat session not found")
    return ok(session={"id": unquote(sid), "messages": c["messages"]})


# ── Converse ──────────────────────────────────────────────────────────────────

APP_ACTIONS = {
    "open": lambda rest, a: {"action": "open", "uri": rest} if ":" in rest else {"action": "open", "target": rest},
    "share": lambda rest, a: {"action": "share", "text": rest, "title": a["name"]},
    "copy": lambda rest, a: {"action": "clipboard", "text": rest},
    "toast": lambda rest, a: {"action": "toast", "text": rest},
    "notify": lambda rest, a: {"action": "notify", "title": a["name"], "body": rest},
    "dial": lambda rest, a: {"action": "discover", "type": "dial"},
}

def split_media(message):
    """Splits a [[media]] block (lines name|path|mime|size|...) off a message: (text, file names)."""
    match = re.search(r"\[\[media\]\](.*?)(\[\[/media\]\]|$)", message, re.S)
    if not match:
        return message.strip(), []
    return message[:match.start()].strip(), [line.split("|")[0] for line in match.group(1).splitlines() if "|" in line]

def make_reply(a, message):
    text, files = split_media(message)
    parts = [f"{a['profile']['display_name'] or a['name']} here."]
    if text:
        words = len(text.split())
        parts.append(f"You said: “{text}” ({words} word{'s' if words != 1 else ''}).")
    if files:
        parts.append(f"I received {len(files)} file{'s' if len(files) != 1 else ''}: {', '.join(files)}.")
    head, _, rest = text.partition(" ")
    if head.lower() in APP_ACTIONS:
        action = APP_ACTIONS[head.lower()](rest.strip(), a)
        parts.append(f"~~{CONF['marker']}~~{json.dumps(action, ensure_ascii=False)}~~")
    return " ".join(parts)

def converse_turn(a, req):
    """Checks the request, stores the message and its reply in the chat session: (reply, id, count)."""
    need(arg(req, "message"), "Empty message")
    need_running(a)
    message = str(req.body["message"])
    sid = req.body.get("session_id") or f"chat-{next_id('chat')}"
    chat = a["chats"].setdefault(sid, {"messages": [], "updated": now()})
    reply = make_reply(a, message)
    chat["messages"] += [{"role": "user", "content": message}, {"role": "assistant", "content": reply}]
    chat["updated"] = now()
    log(a, f"chat {sid}: {split_media(message)[0][:60]!r}")
    return reply, sid, len(chat["messages"])

@agent_route("POST", "converse")
def converse(req, a):
    try:
        reply, sid, count = converse_turn(a, req)
    except Fail as e:
        return {"response": "", "session_id": "", "message_count": 0, "error": str(e)}
    return {"response": reply, "session_id": sid, "message_count": count}

@agent_route("POST", "converse/stream")
def converse_stream(req, a):
    frames = [("receipt", {"status": "seen"})]
    try:
        reply, sid, _ = converse_turn(a, req)
    except Fail as e:
        return Events(frames + [("error", {"error": str(e)}), ("done", {})])
    files = split_media(req.body["message"])[1]
    frames += [("status", {"trace": "Reading your message"})]
    frames += [("status", {"trace": f"Opening {len(files)} attachment(s)"})] if files else []
    return Events(frames + [("status", {"trace": "Writing a reply"}),
                            ("reply", {"response": reply, "session_id": sid}), ("done", {})])


# ── Crons, inbox, queue ───────────────────────────────────────────────────────

def cron_field_matches(field, value):
    for part in field.split(","):
        span, _, step = part.partition("/")
        low, high = (0, 99) if span == "*" else (int(span.split("-")[0]), int(span.split("-")[-1]))
        if low <= value <= high and (value - low) % int(step or 1) == 0:
            return True
    return False

def next_run(schedule, after):
    """Next run time of "every 30m" / "every 2h" or a 5-field cron expression; None if unreadable."""
    every = re.fullmatch(r"every\s+(\d+)\s*([mh])", schedule.strip())
    if every:
        return after + int(every.group(1)) * (60 if every.group(2) == "m" else 3600)
    fields = schedule.split()
    part = r"(\*|\d+(-\d+)?)(/\d+)?"
    if len(fields) != 5 or not all(re.fullmatch(f"{part}(,{part})*", f) for f in fields):
        return None
    t = datetime.fromtimestamp(after).replace(second=0, microsecond=0)
    for _ in range(60 * 24 * 8):
        t += timedelta(minutes=1)
        values = (t.minute, t.hour, t.day, t.month, t.isoweekday() % 7)
        if all(cron_field_matches(f, v) for f, v in zip(fields, values)):
            return t.timestamp()
    return None

def schedule_display(schedule):
    f = schedule.split()
    if len(f) == 5 and f[0].isdigit() and f[1].isdigit() and f[2:] == ["*"] * 3:
        return f"daily at {int(f[1]):02d}:{int(f[0]):02d}"
    if len(f) == 5 and f[0].startswith("*/") and f[1:] == ["*"] * 4:
        return f"every {f[0][2:]} min"
    return schedule

def cron_json(c):
    nxt = next_run(c["schedule"], now()) if c["enabled"] else None
    return {"id": c["id"], "name": c["name"], "prompt": c["prompt"], "state": "scheduled" if c["enabled"] else "paused",
            "enabled": c["enabled"], "schedule": c["schedule"], "schedule_display": schedule_display(c["schedule"]),
            "next_run_at": iso(nxt) if nxt else None, "deliver": c["deliver"]}

def run_cron(a, c, ts=None):
    ts = now() if ts is None else ts
    content = (f"# {c['name']}\n\n{a['name']} ran “{c['prompt']}” at {stamp(ts, '%H:%M')} (run {len(c['outputs']) + 1}"
               f" of this cron).\n\n_{stamp(ts, '%Y-%m-%d %H:%M')} · {a['name']}_")
    c["outputs"].append({"file": f"{stamp(ts, '%Y%m%d-%H%M%S')}.md", "ts": ts, "content": content})
    log(a, f"cron {c['name']} ran")

def find_cron(a, cron_id):
    return need(next((c for c in a["crons"] if c["id"] == unquote(cron_id)), None), "Cron not found")

@agent_route("GET", "crons")
def list_crons(req, a):
    return {"name": a["name"], "crons": [cron_json(c) for c in a["crons"]]}

@agent_route("POST", "crons")
def create_cron(req, a):
    name, schedule, prompt = (arg(req, k) for k in ("name", "schedule", "prompt"))
    need(name and schedule and prompt, "Name, schedule and prompt are needed")
    need(next_run(schedule, now()), f"Cannot read schedule '{schedule}' (use a cron expression or 'every 30m')")
    cron_id = secrets.token_hex(4)
    a["crons"].append({"id": cron_id, "name": name, "schedule": schedule, "prompt": prompt,
                       "deliver": req.body.get("deliver"), "enabled": True, "outputs": []})
    log(a, f"cron {name} created ({schedule})")
    return ok(message=f"Cron {cron_id} created")

@agent_route("GET", "crons/{}/outputs/{}")
def cron_output(req, a, cron_id, file):
    out = next((o for o in find_cron(a, cron_id)["outputs"] if o["file"] == unquote(file)), None)
    return {"content": need(out, "Output not found")["content"]}

@agent_route("POST", "crons/{}/{}")
def control_cron(req, a, cron_id, action):
    c = find_cron(a, cron_id)
    if action in ("run", "trigger"):
        run_cron(a, c)
    else:
        need(action in ("pause", "resume", "enable", "disable", "start", "stop"), f"Unknown cron action '{action}'")
        c["enabled"] = action in ("resume", "enable", "start")
    log(a, f"cron {c['name']} {action}")
    return ok()

@agent_route("DELETE", "crons/{}")
def delete_cron(req, a, cron_id):
    c = find_cron(a, cron_id)
    a["crons"].remove(c)
    log(a, f"cron {c['name']} deleted")
    return ok()

@route("GET", "inbox")
def inbox(req):
    items = [{"agent": a["name"], "cron_id": c["id"], "cron_name": c["name"], "file": o["file"],
              "timestamp": stamp(o["ts"], "%Y-%m-%d %H:%M"), "iso": iso(o["ts"]), "ts": o["ts"],
              "preview": o["content"].split("\n\n")[1][:160], "deleted": False}
             for a in S["agents"].values() for c in a["crons"] for o in c["outputs"]]
    return {"items": sorted(items, key=lambda i: i["ts"], reverse=True)}

@agent_route("GET", "queue")
def list_queue(req, a):
    return {"name": a["name"], "tasks": a["queue"]}

@agent_route("POST", "queue")
def enqueue(req, a):
    task_type = need(arg(req, "type"), "Missing type")
    need(isinstance(req.body.get("payload"), str), "Missing payload")
    task = {"id": next_id("task"), "type": task_type, "status": "pending", "created_at": iso(),
            "payload": req.body["payload"]}
    a["queue"].append(task)
    log(a, f"task {task['id']} queued ({task_type})")
    return ok(message=f"Task {task['id']} queued")

@agent_route("DELETE", "queue/{}")
def cancel_task(req, a, task_id):
    a["queue"].remove(need(next((t for t in a["queue"] if str(t["id"]) == task_id), None), f"Task {task_id} not found"))
    log(a, f"task {task_id} cancelled")
    return ok()


# ── Email, social forwarding, feed, personas ─────────────────────────────────

@agent_route("POST", "email/forward")
def forward_email(req, a):
    e, found = a["email"], list(a["mail"])
    need(e["enabled"] and e["email_address"] and e["password"], "Email is not set up (enable, address, password)")
    numbers = [n for n in re.split(r"[,\s]+", e["notify_numbers"]) if n]
    for mail in found if numbers else []:
        a["mail"].remove(mail)
        a["feed"].insert(0, {"channel": "email", "id": secrets.token_hex(4), "title": mail["subject"], "ts": iso(),
                             "from": mail["from"], "body": mail["body"], "agent": a["name"], "status": "sent"})
    forwarded = len(found) if numbers else 0
    log(a, f"email forward: {forwarded} of {len(found)}")
    return ok(forwarded=forwarded, total_found=len(found), skipped=len(found) - forwarded,
              errors=[] if numbers or not found else ["No notify numbers saved"])

@agent_route("POST", "forward/run")
def run_forward(req, a):
    added = sent = 0
    for key, ch in a["forward"]["channels"].items():
        sources = ch.get("sources") or [s for s in re.split(r"[,\s]+", ch.get("source", "")) if s]
        for src in sources if ch.get("enabled") else []:
            forward = bool(ch.get("forward_to_whatsapp"))
            added, sent = added + 1, sent + forward
            a["feed"].insert(0, {"channel": key, "id": secrets.token_hex(4), "title": f"New post from {src}",
                                 "from": src, "body": f"Latest {ch.get('label') or key} post collected from {src}.",
                                 "ts": iso(), "agent": a["name"], "status": "sent" if forward else "new"})
    need(added, "No enabled channel has a source")
    log(a, f"social run: {added} added, {sent} sent")
    return ok(scanned=added, added=added, sent=sent, errors=[])

@route("GET", "feed/{}")
def feed(req, name):
    return {"items": agent(name)["feed"]}

@route("GET", "personas")
def personas(req):
    return {lang: [{k: p[k] for k in ("id", "name", "description", "path")} | {"soul_exists": bool(p["soul"])}
                   for p in items] for lang, items in S["personas"].items()}

@route("POST", "persona/apply/{}")
def apply_persona(req, name):
    a, lang, path = agent(name), req.body.get("lang", "en"), arg(req, "path")
    found = [p for p in S["personas"].get(lang, []) + sum(S["personas"].values(), []) if p["path"] == path]
    p = need(found, f"Persona '{path}' not found")[0]
    a["persona"], a["soul"] = p["name"], p["soul"]
    log(a, f"persona {p['name']} applied")
    return ok(message=f"{p['name']} applied to {a['name']}")

@route("POST", "persona/create")
def create_persona(req):
    name, description = arg(req, "name"), arg(req, "description")
    pid = need(slug(name), "A name is needed")
    need(all(p["id"] != pid for p in S["personas"]["en"]), f"Persona '{name}' already exists")
    S["personas"]["en"].append({"id": pid, "name": name, "description": description, "path": f"personas/en/{pid}",
                                "soul": f"# {name}\n\n{description}\n\n{arg(req, 'instructions')}\n"})
    return ok(path=f"personas/en/{pid}")


# ── Hermes, image, shell ──────────────────────────────────────────────────────

HERMES_VERSION = "0.9.4"
BUILD_STEPS = ["Step 1/4 : FROM python:3.11-slim", "Step 2/4 : COPY hermes /opt/hermes",
               "Step 3/4 : RUN pip install -e /opt/hermes", "Step 4/4 : CMD hermes serve"]

@agent_route("GET", "hermes")
def hermes_version(req, a):
    return {"version": HERMES_VERSION, "running": a["running"], "raw": f"hermes-agent {HERMES_VERSION} ({a['name']})"}

@agent_route("POST", "hermes/check")
def hermes_check(req, a):
    return ok(output=f"Installed {HERMES_VERSION}, latest {HERMES_VERSION}: {a['name']} is up to date")

@agent_route("GET", "image/rebuild")
def build_status(req, a):
    if a["build"] is None:
        return {"running": False, "ok": None, "log": "", "started_at": 0.0, "finished_at": 0.0}
    started = a["build"]
    elapsed, done = now() - started, now() - started >= 3
    lines = BUILD_STEPS[:1 + int(elapsed)] + ([f"Successfully tagged angels-hermes:{HERMES_VERSION}"] if done else [])
    return {"running": not done, "ok": True if done else None, "log": "\n".join(lines), "started_at": started,
            "finished_at": started + 3 if done else 0.0}

@agent_route("POST", "image/rebuild")
def image_rebuild(req, a):
    if build_status(req, a)["running"]:
        return {"started": False, "running": True, "image": None, "error": "A build is already running"}
    a["build"] = now()
    log(a, "image rebuild started")
    return {"started": True, "running": True, "image": f"angels-hermes:{HERMES_VERSION}", "error": None}

@agent_route("POST", "image/recreate")
def recreate(req, a):
    set_running(a, True)
    log(a, "container recreated")
    return ok(output=f"Recreated angels-{a['name']}", port=int(a["port"]))

@agent_route("POST", "image/recreate-all")
def recreate_all(req, a):
    for other in S["agents"].values():
        set_running(other, True)
        log(other, "container recreated")
    return ok(results={name: True for name in S["agents"]})

def run_shell(a, command):
    """A few commands over the workspace and the agent: (output, exit code)."""
    cmd, *args = command.split() or [""]
    fixed = {"": "", "pwd": "/root", "whoami": "root", "hostname": f"angels-{a['name']}", "uname": "Linux",
             "date": stamp(fmt="%a %b %d %H:%M:%S %Y"), "echo": " ".join(args)}
    if cmd in fixed:
        return fixed[cmd] + ("\n" if cmd else ""), 0
    if cmd == "env":
        return a["env"], 0
    if cmd == "ls":
        base = (args[0] if args else "").strip("/")
        return "".join(sorted(p.rsplit("/", 1)[-1] + "\n" for p in S["workspace"] if p.rpartition("/")[0] == base)), 0
    f = S["workspace"].get(args[0].strip("/")) if cmd == "cat" and args else None
    if cmd == "cat":
        return (f["data"].decode("utf-8", "replace"), 0) if f and f["kind"] == "file" else (
            f"cat: {args[0] if args else ''}: No such file or directory\n", 1)
    return f"sh: 1: {cmd}: not found\n", 127

@agent_route("POST", "shell/start")
def shell_start(req, a):
    need_running(a)
    sid = f"sh-{next_id('shell')}"
    a["shells"][sid] = []
    return ok(session_id=sid)

@agent_route("POST", "shell")
def shell_exec(req, a):
    need_running(a)
    output, code = run_shell(a, arg(req, "command"))
    log(a, f"shell: {arg(req, 'command')}")
    return ok(output=output, exit_code=code)

@agent_route("POST", "shell/(input|poll|stop)")
def shell_session(req, a, action):
    sid = req.body.get("session_id")
    need(sid in a["shells"], "No such shell session")
    if action == "stop":
        del a["shells"][sid]
    elif action == "input":
        a["shells"][sid].append(f"$ {arg(req, 'input')}\n" + run_shell(a, arg(req, "input"))[0])
    else:
        output = "".join(a["shells"][sid])
        a["shells"][sid].clear()
        return ok(output=output, running=True)
    return ok()


# ── Saved messages ────────────────────────────────────────────────────────────

@route("GET", "saved-messages")
def saved_messages(req):
    return {"messages": S["saved"][-int(req.query.get("limit") or 200):][::-1]}

@route("POST", "saved-messages")
def create_saved(req):
    need(arg(req, "text") or req.body.get("attachments"), "Empty note")
    m = {"id": next_id("saved"), "text": arg(req, "text"), "source": req.body.get("source", "mobile"),
         "created_at": iso(), "metadata": req.body.get("metadata"), "attachments": req.body.get("attachments") or []}
    S["saved"].append(m)
    return ok(message=m)

@route("DELETE", "saved-messages/{}")
def delete_saved(req, msg_id):
    S["saved"].remove(need(next((m for m in S["saved"] if str(m["id"]) == msg_id), None), "Saved message not found"))
    return ok()


# ── Workspace ─────────────────────────────────────────────────────────────────

def ws_item(path):
    f = S["workspace"][path]
    return {"name": path.rsplit("/", 1)[-1], "path": path, "kind": f["kind"], "mime_type": f["mime"],
            "size": len(f["data"]), "modified_at": stamp(f["modified"])}

def ws_put(path, kind, data=b"", mime=""):
    parent = path.rpartition("/")[0]
    if parent and parent not in S["workspace"]:
        ws_put(parent, "folder")
    S["workspace"][path] = {"kind": kind, "data": data, "mime": mime, "modified": now()}
    return ok(item=ws_item(path))

def ws_target(req):
    name = need(arg(req, "name"), "A name is needed")
    need("/" not in name and name not in (".", ".."), f"'{name}' is not a plain name")
    folder = arg(req, "path").strip("/")
    need(not folder or S["workspace"].get(folder, {}).get("kind") == "folder", f"Folder '{folder}' not found")
    return "/".join(p for p in (folder, name) if p)

@route("GET", "workspace")
def list_workspace(req):
    path = req.query.get("path", "").strip("/")
    need(not path or S["workspace"].get(path, {}).get("kind") == "folder", f"Folder '{path}' not found")
    items = sorted((ws_item(p) for p in S["workspace"] if p.rpartition("/")[0] == path),
                   key=lambda i: (i["kind"] != "folder", i["name"].lower()))
    return ok(path=path, root="/root/melbetor/workspace", items=items)

@route("DELETE", "workspace")
def delete_workspace(req):
    path = need(req.query.get("path", "").strip("/"), "A path is needed")
    need(path in S["workspace"], f"'{path}' not found")
    for p in [p for p in S["workspace"] if p == path or p.startswith(path + "/")]:
        del S["workspace"][p]
    return ok()

@route("POST", "workspace/folders")
def create_folder(req):
    path = ws_target(req)
    need(path not in S["workspace"], f"'{path}' already exists")
    return ws_put(path, "folder")

@route("POST", "workspace/files")
def upload_file(req):
    path, content = ws_target(req), str(req.body.get("content", ""))
    old = S["workspace"].get(path)
    need(not old or (req.body.get("overwrite", True) and old["kind"] == "file"), f"'{path}' already exists")
    header, comma, payload = content.partition(",")
    is_data_url = header.startswith("data:") and comma
    try:
        data = base64.b64decode(payload if is_data_url else content, validate=True)
    except ValueError:
        raise Fail("Content is not base64 or a data: URL") from None
    mime = req.body.get("mime_type") or (header[5:].split(";")[0] if is_data_url else "") or "application/octet-stream"
    return ws_put(path, "file", data, mime)

@route("GET", "files/(.+)")
def raw_file(req, path):
    f = S["workspace"].get(unquote(path).strip("/"))
    if not f or f["kind"] != "file":
        return Raw(b"not found", "text/plain", 404)
    return Raw(f["data"], f["mime"] or "application/octet-stream")


# ── Messenger and secretary ───────────────────────────────────────────────────

def find(kind, key, message):
    return need(S[kind].get(unquote(key or "")), message)

def account_json(acc):
    acc["status"] = "stopped" if not acc["running"] else "connected" if acc["linked"] else \
        {"whatsapp": "qr", "telegram": "login_required"}.get(acc["provider"], "connected")
    return {k: acc[k] for k in ("id", "provider", "label", "status", "running", "phone", "username", "error")}

def chat_json(c):
    last = c["messages"][-1] if c["messages"] else {"text": "", "created_at": ""}
    return {"id": c["id"], "account_id": c["account_id"], "title": c["title"], "kind": c["kind"],
            "provider": S["accounts"].get(c["account_id"], {}).get("provider", ""), "unread_count": c["unread"],
            "last_message": last["text"], "last_message_at": last["created_at"]}

def message_json(m):
    status = next((a["status"] for a in S["actions"].values() if a["source_id"] == m["id"]), "")
    return {k: v for k, v in m.items() if k != "account"} | {
        "agent_ack": {"pending": "seen", "approved": "replied"}.get(status, "")}

def new_message(chat, direction, text, status="sent", sender=None, ts=None):
    m = {"id": f"m{next_id('msg')}", "chat_id": chat["id"], "direction": direction,
         "sender_id": sender or ("me" if direction == "out" else chat["id"]),
         "sender_name": "You" if direction == "out" else chat["title"], "text": text, "status": status,
         "created_at": iso(ts), "agent_ack": "", "account": chat["account_id"]}
    chat["messages"].append(m)
    return m

def new_account(provider, label, phone="", username="", linked=None):
    acc = {"id": f"acc{next_id('account')}", "provider": provider, "label": label, "phone": phone, "username": username,
           "running": True, "linked": provider == "local" if linked is None else linked, "error": "",
           "pairing_polls": 0}
    S["accounts"][acc["id"]] = acc
    return acc

def new_chat(acc, title, kind="direct", unread=0):
    c = {"id": f"chat{next_id('messenger_chat')}", "account_id": acc["id"], "title": title, "kind": kind,
         "unread": unread, "messages": []}
    S["chats"][c["id"]] = c
    return c

def deliver(m):
    """Marks an outbound message sent or failed by its account's state; answers a warning or ""."""
    acc = S["accounts"].get(m["account"])
    m["status"] = "sent" if acc and acc["running"] and acc["linked"] else "failed"
    return "" if m["status"] == "sent" else f"{acc['label'] if acc else 'The account'} is not connected"

@route("GET", "messenger/accounts")
def messenger_accounts(req):
    return ok(accounts=[account_json(a) for a in S["accounts"].values()])

@route("POST", "messenger/accounts")
def create_account(req):
    provider = arg(req, "provider")
    need(provider in ("whatsapp", "telegram", "local"), f"Unknown provider '{provider}'")
    acc = new_account(provider, arg(req, "label") or provider.title(), arg(req, "phone"), arg(req, "username"))
    return ok(account=account_json(acc))

@route("POST", "messenger/accounts/{}/(start|stop|delete)")
def account_action(req, acc_id, action):
    acc = find("accounts", acc_id, "Account not found")
    if action == "delete":
        del S["accounts"][acc["id"]]
        for cid in [cid for cid, c in S["chats"].items() if c["account_id"] == acc["id"]]:
            del S["chats"][cid]
        return ok()
    acc["running"] = action == "start"
    return ok(message=f"{acc['label']} {account_json(acc)['status']}")

@route("POST", "messenger/accounts/{}/login")
def account_login(req, acc_id):
    acc = find("accounts", acc_id, "Account not found")
    need(acc["provider"] == "telegram", "Login is for Telegram accounts")
    if arg(req, "code") or arg(req, "password"):
        acc.update(linked=True, running=True, error="")
        return ok(status="authorized", message=f"Logged in as {acc['phone'] or acc['label']}")
    acc["phone"] = need(arg(req, "phone"), "Phone number is needed")
    return ok(status="code_sent", message=f"Code sent to {acc['phone']}")

@route("GET", "messenger/accounts/{}/pairing")
def account_pairing(req, acc_id):
    acc = find("accounts", acc_id, "Account not found")
    need(acc["provider"] == "whatsapp", "Pairing is for WhatsApp accounts")
    acc["pairing_polls"] += 0 if acc["linked"] else 1
    if acc["pairing_polls"] > 3 and not acc["linked"]:
        acc.update(linked=True, running=True)
    if acc["linked"]:
        return ok(provider="whatsapp", status="connected", qr="", message="Linked")
    return ok(provider="whatsapp", status="qr", qr=f"2@{acc['id']}-{acc['pairing_polls']}-{secrets.token_hex(8)}",
              message="Scan with WhatsApp > Linked devices")

@route("GET", "messenger/chats")
def messenger_chats(req):
    q, account_id = req.query.get("q", "").lower(), req.query.get("account_id")
    chats = [chat_json(c) for c in S["chats"].values() if not account_id or c["account_id"] == account_id]
    chats = sorted((c for c in chats if q in c["title"].lower() or q in c["last_message"].lower()),
                   key=lambda c: c["last_message_at"], reverse=True)
    return ok(chats=chats[:int(req.query.get("limit") or 100)])

@route("POST", "messenger/chats")
def create_chat(req):
    acc = find("accounts", req.body.get("account_id"), "Account not found")
    title = need(arg(req, "title"), "A title is needed")
    return ok(chat=chat_json(new_chat(acc, title, req.body.get("kind", "direct"))))

@route("GET", "messenger/chats/{}/messages")
def chat_messages(req, chat_id):
    c = find("chats", chat_id, "Chat not found")
    messages, before = c["messages"], req.query.get("before")
    if before:
        ids = [m["id"] for m in messages]
        messages = messages[:ids.index(before)] if before in ids else [m for m in messages if m["created_at"] < before]
    return ok(chat=chat_json(c), messages=[message_json(m) for m in messages[-int(req.query.get("limit") or 100):]])

@route("POST", "messenger/chats/{}/send")
def chat_send(req, chat_id):
    m = new_message(find("chats", chat_id, "Chat not found"), "out", need(arg(req, "text"), "Empty message"))
    warning = deliver(m)
    return ok(message=message_json(m), queued=False, warning=warning)

@route("POST", "messenger/chats/{}/read")
def chat_read(req, chat_id):
    find("chats", chat_id, "Chat not found")["unread"] = 0
    return ok()

@route("POST", "messenger/messages/{}/retry")
def retry_message(req, msg_id):
    m = next((m for c in S["chats"].values() for m in c["messages"] if m["id"] == unquote(msg_id)), None)
    need(m and m["direction"] == "out", "Message not found")
    warning = deliver(m)
    return fail(warning, message=message_json(m)) if warning else ok(message=message_json(m))

def action_json(act):
    return {k: v for k, v in act.items() if k != "source_id"}

@route("GET", "messenger/secretary/actions")
def secretary_actions(req):
    status = req.query.get("status")
    actions = [action_json(a) for a in S["actions"].values() if not status or a["status"] == status]
    return ok(actions=actions[:int(req.query.get("limit") or 100)])

@route("POST", "messenger/secretary/actions/{}/(approve|dismiss|steer)")
def secretary_action(req, action_id, verb):
    act = find("actions", action_id, "Action not found")
    need(act["status"] == "pending", f"Action is already {act['status']}")
    if verb == "steer":
        prompt = need(arg(req, "prompt"), "Tell the secretary how to change the reply")
        act["text"] = f"{act['text'].rstrip('.!')} ({prompt})" if len(prompt) < 40 else prompt
        return ok(action=action_json(act))
    if verb == "dismiss":
        act["status"] = "dismissed"
        return ok()
    text = arg(req, "text") or act["text"]
    warning = deliver(new_message(find("chats", act["chat_id"], "The chat no longer exists"), "out", text,
                                  sender=act["agent"]))
    act.update(status="approved", text=text)
    return ok(message=warning or "Reply sent")

@route("GET", "messenger/secretary/status")
def secretary_status(req):
    acc = S["accounts"].get(find("chats", req.query.get("chat_id"), "Chat not found")["account_id"], {})
    return ok(state="idle", agent=S["secretary_agent"], may_reply=bool(acc.get("running") and acc.get("linked")))


# ── Groups (server chat rooms) ────────────────────────────────────────────────

def member_status(name):
    return "ready" if S["agents"].get(name, {}).get("running") else "offline"

def group_summary(g):
    last = g["messages"][-1] if g["messages"] else None
    return {"id": g["id"], "name": g["name"], "description": g["description"], "color": g["color"],
            "created_at": int(g["created"]), "updated_at": last["created_at"] if last else int(g["created"]),
            "members": [{"agent_id": m, "status": member_status(m)} for m in g["members"]],
            "member_count": len(g["members"]), "pending_count": 0, "last_message": last}

def group_detail(g, topic_id="general"):
    topic = next((t for t in g["topics"] if t["id"] == topic_id), g["topics"][0])
    return ok(group=group_summary(g), members=g["members"], topics=g["topics"], topic=topic,
              messages=[m for m in g["messages"] if m["topic_id"] == topic["id"]], tasks=[])

def group_post(g, topic_id, author_type, author, text, reply_to=None):
    m = {"id": next_id("group_message"), "group_id": g["id"], "topic_id": topic_id, "author_type": author_type,
         "author_name": author, "text": text, "mentions": re.findall(r"@([\w-]+)", text), "reply_to_id": reply_to,
         "root_message_id": reply_to, "depth": 1 if reply_to else 0, "status": "sent", "timestamp": int(now()),
         "created_at": int(now())}
    g["messages"].append(m)
    return m

@route("GET", "groups")
def list_groups(req):
    return {"groups": [group_summary(g) for g in S["groups"].values()]}

@route("POST", "groups")
def create_group(req):
    name = need(arg(req, "name"), "A group name is needed")
    base = slug(name) or "group"
    gid = base
    while gid in S["groups"]:
        gid = f"{base}-{next_id('group')}"
    S["groups"][gid] = {
        "id": gid, "name": name, "description": arg(req, "description"), "created": now(), "messages": [],
        "color": ["#4F8EF7", "#E0559B", "#2FB47C", "#F2A93B"][len(S["groups"]) % 4],
        "members": [m for m in req.body.get("members", []) if m in S["agents"]] or list(S["agents"])[:1],
        "topics": [{"id": "general", "title": "General", "description": "Everything"}]}
    return group_detail(S["groups"][gid])

@route("GET", "groups/{}")
def get_group(req, gid):
    return group_detail(find("groups", gid, "Group not found"), req.query.get("topic_id", "general"))

@route("POST", "groups/{}/messages")
def post_group_message(req, gid):
    g, text = find("groups", gid, "Group not found"), need(arg(req, "text"), "Empty message")
    topic_id = req.body.get("topic_id") or "general"
    need(any(t["id"] == topic_id for t in g["topics"]), f"Topic '{topic_id}' not found")
    m = group_post(g, topic_id, "operator", "You", text, req.body.get("reply_to_id"))
    ready = [n for n in g["members"] if member_status(n) == "ready"]
    for name in [n for n in m["mentions"] if n in ready] or ready[:1]:
        group_post(g, topic_id, "agent", name, make_reply(S["agents"][name], text), m["id"])
        m["status"] = "read"
    LOCK.notify_all()
    return ok(message=m)

@route("GET", "groups/{}/updates")
def group_updates(req, gid):
    g = find("groups", gid, "Group not found")
    since, topic_id = int(req.query.get("since_msg") or 0), req.query.get("topic_id", "general")
    deadline = now() + max(0, min(int(req.query.get("timeout") or 25), 120))
    while True:
        fresh = [m for m in g["messages"] if m["id"] > since and m["topic_id"] == topic_id]
        if fresh or now() >= deadline or g["id"] not in S["groups"]:
            break
        LOCK.wait(deadline - now())  # releases the lock while waiting; a post wakes it at once
    last = max([since] + [m["id"] for m in g["messages"] if m["topic_id"] == topic_id])
    return {"updates": [{"type": "new_message", "message": m} for m in fresh],
            "state": {"last_message_id": last, "pts": len(g["messages"])}}


# ── Coding sessions ───────────────────────────────────────────────────────────

CODING_HOME = "/home/angels"
CODING_DIRS = {"/", "/home", CODING_HOME, CODING_HOME + "/notes", CODING_HOME + "/projects",
               CODING_HOME + "/projects/angels-app", CODING_HOME + "/projects/website"}
PROVIDERS = [
    {"id": "claude", "name": "Claude Code", "description": "Anthropic's coding agent over ACP", "available": True,
     "bundled": True, "command": "claude-code-acp"},
    {"id": "gemini", "name": "Gemini CLI", "description": "Google's coding agent over ACP", "available": True,
     "bundled": False, "command": "gemini --experimental-acp"},
    {"id": "codex", "name": "Codex", "description": "Not installed on this server", "available": False,
     "bundled": False, "command": None},
]
PERMISSION_OPTIONS = [{"optionId": "allow", "name": "Allow", "kind": "allow_once"},
                      {"optionId": "always", "name": "Always allow", "kind": "allow_always"},
                      {"optionId": "reject", "name": "Reject", "kind": "reject_once"}]

def coding_event(s, event_type, **payload):
    s["seq"] += 1
    s["events"].append({"seq": s["seq"], "type": event_type, "payload": payload})

def take_request(req, sid, kind):
    """Removes and answers the pending request of the session named by the body's requestId."""
    s = find("coding", sid, "No such coding session")
    p = need(next((p for p in s["pending"] if p["type"] == kind
                   and p["payload"]["requestId"] == req.body.get("requestId")), None), f"No such {kind} request")
    s["pending"].remove(p)
    return s, p["payload"]

def end_turn_if_idle(s):
    if not s["pending"]:
        coding_event(s, "turn_end", stopReason="end_turn")
    return ok()

@route("GET", "coding/providers")
def coding_providers(req):
    return ok(home=CODING_HOME, providers=PROVIDERS)

@route("GET", "coding/browse")
def coding_browse(req):
    path = "/" + req.query["path"].strip("/") if req.query.get("path") else CODING_HOME
    need(path in CODING_DIRS, f"{path} is not a folder")
    children = sorted(d for d in CODING_DIRS if d != "/" and (d.rpartition("/")[0] or "/") == path)
    return ok(path=path, parent=None if path == "/" else path.rpartition("/")[0] or "/",
              directories=[{"name": d.rsplit("/", 1)[-1], "path": d} for d in children])

@route("POST", "coding/sessions")
def coding_start(req):
    provider = next((p for p in PROVIDERS if p["id"] == req.body.get("provider")), None)
    need(provider and provider["available"], f"Provider '{req.body.get('provider')}' is not available")
    cwd = "/" + arg(req, "cwd").strip("/")
    need(cwd in CODING_DIRS, f"{cwd} is not a folder")
    sid = f"cs-{secrets.token_hex(4)}"
    S["coding"][sid] = {"provider": provider["id"], "cwd": cwd, "seq": 0, "events": [], "pending": [], "tools": 0}
    model = f"{provider['id']}-default"
    return ok(session={"id": sid, "provider": provider["id"], "cwd": cwd, "models": {
        "currentModelId": model, "availableModels": [{"modelId": model, "name": "Default", "description": None}]}})

@route("GET", "coding/sessions/{}/events")
def coding_events(req, sid):
    s, after = find("coding", sid, "No such coding session"), int(req.query.get("after") or 0)
    return ok(events=[e for e in s["events"] if e["seq"] > after], pendingRequests=s["pending"], lastSeq=s["seq"])

@route("POST", "coding/sessions/{}/prompt")
def coding_prompt(req, sid):
    s, text = find("coding", sid, "No such coding session"), need(arg(req, "text"), "Empty prompt")
    words = set(re.findall(r"[\w.-]+", text.lower()))
    s["tools"] += 1
    coding_event(s, "agent_thought_chunk", text=f"Looking at {s['cwd']}")
    coding_event(s, "tool_call", toolCallId=f"tool-{s['tools']}", title=f"List {s['cwd']}", kind="read",
                 status="in_progress")
    coding_event(s, "tool_call_update", toolCallId=f"tool-{s['tools']}", status="completed")
    coding_event(s, "agent_message_chunk", text=f"In `{s['cwd']}` you asked: {text}\n")
    if words & {"write", "create", "edit", "fix", "add", "change"}:
        s["tools"] += 1
        target = next(iter(re.findall(r"[\w-]+\.\w+", text)), "NOTES.md")
        coding_event(s, "tool_call", toolCallId=f"tool-{s['tools']}", title=f"Write {target}", kind="edit",
                     status="pending")
        s["pending"].append({"seq": s["seq"], "type": "permission", "payload": {
            "requestId": f"perm-{s['tools']}", "toolCallId": f"tool-{s['tools']}", "title": f"Write {target}",
            "options": PERMISSION_OPTIONS}})
    if words & {"ask", "choose"}:
        s["pending"].append({"seq": s["seq"], "type": "elicitation", "payload": {
            "requestId": f"elicit-{s['seq']}", "message": f"Which approach should I take for “{text}”?"}})
    end_turn_if_idle(s)
    return ok(result={"stopReason": "end_turn"})

@route("POST", "coding/sessions/{}/permission")
def coding_permission(req, sid):
    s, p = take_request(req, sid, "permission")
    allowed = req.body.get("optionId") in ("allow", "always")
    coding_event(s, "tool_call_update", toolCallId=p["toolCallId"], status="completed" if allowed else "failed")
    coding_event(s, "agent_message_chunk", text=f"{p['title']}: {'done' if allowed else 'skipped, you rejected it'}.\n")
    return end_turn_if_idle(s)

@route("POST", "coding/sessions/{}/elicitation")
def coding_elicitation(req, sid):
    s, p = take_request(req, sid, "elicitation")
    content = req.body.get("content") or {}
    coding_event(s, "agent_message_chunk", text=f"You chose to {req.body.get('action', 'decline')}"
                 + (f": {json.dumps(content, ensure_ascii=False)}" if content else "") + ".\n")
    return end_turn_if_idle(s)

@route("POST", "coding/sessions/{}/(cancel|stop)")
def coding_stop(req, sid, action):
    s = find("coding", sid, "No such coding session")
    s["pending"].clear()
    coding_event(s, "turn_end" if action == "cancel" else "session_end", stopReason="cancelled")
    if action == "stop":
        del S["coding"][unquote(sid)]
    return ok()


# Registered last so the specific 4-segment POSTs above (qr, shell, crons, queue, converse) win.
@agent_route("POST", "{}")
def agent_action(req, a, action):
    need(action in ("start", "stop", "restart"), f"Unknown action '{action}'")
    was_running = a["running"]
    set_running(a, action != "stop")
    log(a, f"container {action}")
    same = (was_running and action == "start") or (not was_running and action == "stop")
    return ok(action=action, container=f"angels-{a['name']}",
              output=f"angels-{a['name']} already {a['status']}" if same else f"angels-{a['name']} {PAST[action]}")


# ── Seed ──────────────────────────────────────────────────────────────────────

def seed():
    t = now()
    S.clear()
    S.update(ids={}, agents={}, authorized=[], saved=[], workspace={}, accounts={}, chats={}, actions={},
             groups={}, coding={}, secretary_agent="atlas")
    S["personas"] = {
        "en": [{"id": "assistant", "name": "Assistant", "description": "Friendly general helper",
                "path": "personas/en/assistant", "soul": "# Assistant\n\nBe helpful and brief.\n"},
               {"id": "concierge", "name": "Concierge", "description": "Plans trips and bookings",
                "path": "personas/en/concierge", "soul": "# Concierge\n\nPlan carefully.\n"}],
        "pt": [{"id": "assistente", "name": "Assistente", "description": "Ajudante geral",
                "path": "personas/pt/assistente", "soul": "# Assistente\n\nSeja útil.\n"}]}
    atlas = new_agent("atlas", "en", whatsapp=True, persona="Assistant")
    atlas.update(phone="+15550100", paired=True, bridge="connected")
    avatar = base64.b64encode(png(32, 32, lambda x, y: (40 + x * 6, 90 + y * 4, 200))).decode()
    atlas["profile"].update(display_name="Atlas", description="Daily briefings and errands",
                            photo="data:image/png;base64," + avatar)
    nova = new_agent("nova", "pt", telegram_token="123456789:AAF-novaExampleToken", persona="Assistente")
    set_running(nova, False)
    for a in (atlas, nova):
        S["agents"][a["name"]] = a
        log(a, "container started")
    cron = {"id": "c0ffee01", "name": "Morning briefing", "schedule": "0 8 * * *", "deliver": "whatsapp",
            "prompt": "Summarize today's agenda and the top news.", "enabled": True, "outputs": []}
    atlas["crons"].append(cron)
    run_cron(atlas, cron, t - 3 * 3600)
    atlas["queue"].append({"id": next_id("task"), "type": "reminder", "status": "pending", "created_at": iso(t - 600),
                           "payload": "Call the dentist at 15:00"})
    atlas["forward"]["channels"]["x"] = {"enabled": True, "label": "X", "forward_to_whatsapp": False,
                                         "poll_minutes": 30, "notify_numbers": "", "sources": ["@nasa"], "source": "",
                                         "receive": {"posts": True, "replies": False}}
    atlas["feed"].append({"channel": "x", "id": "f1", "title": "New post from @nasa", "from": "@nasa",
                          "body": "A new image of the Moon is out.", "ts": iso(t - 5400), "agent": "atlas",
                          "status": "new"})
    ws_put("docs/welcome.md", "file", b"# Welcome\n\nFiles here are shared with your agents.\n", "text/markdown")
    ws_put("notes.txt", "file", b"Buy milk\nCall Maria\n", "text/plain")
    photo = png(48, 32, lambda x, y: (255, 120 + y * 4, 40 + x * 2))
    ws_put("photos/sunrise.png", "file", photo, "image/png")
    atlas["chats"]["chat-seed"] = {"updated": t - 1800, "messages": [
        {"role": "user", "content": "Good morning! What's on my schedule?"},
        {"role": "assistant", "content": "Good morning! You have a **dentist call at 15:00** and a sync at 17:00."},
        {"role": "user", "content": "Here is the photo from this morning\n\n[[media]]\nsunrise.png|photos/sunrise.png|"
                                    f"image/png|{len(photo)}|/root/melbetor/workspace/photos/sunrise.png\n[[/media]]"},
        {"role": "assistant", "content": "Lovely sunrise! I saved it to your photos."}]}
    atlas["wa_sessions"]["15550123.jsonl"] = {
        "display_name": "Maria Souza", "kind": "whatsapp", "modified": iso(t - 7200),
        "messages": [{"role": "user", "content": "Is the meeting still on?"},
                     {"role": "assistant", "content": "Yes, tomorrow at 10:00."}]}
    atlas["wa_sessions"]["notes.jsonl"] = {
        "display_name": "notes", "kind": "session", "modified": iso(t - 3600),
        "messages": [{"role": "user", "content": "Note the plan for Friday"}, {"role": "assistant", "content": "Noted."}]}
    S["saved"].append({"id": next_id("saved"), "text": "Remember: passport renewal in March", "source": "mobile",
                       "created_at": iso(t - 86400), "metadata": None, "attachments": []})
    maria = new_chat(new_account("whatsapp", "Personal WhatsApp", "+15550100", linked=True), "Maria Souza", unread=1)
    notes = new_chat(new_account("local", "Local"), "Notes to self")
    new_message(maria, "out", "See you next week!", ts=t - 86400 * 2)
    question = new_message(maria, "in", "Hi! Can you confirm tomorrow's meeting at 10?", sender="+15550123", ts=t - 900)
    new_message(notes, "out", "Draft: ask about the invoice", status="failed", ts=t - 3600)
    S["actions"]["sa1"] = {"id": "sa1", "chat_id": maria["id"], "chat_title": maria["title"],
                           "title": "Reply to Maria Souza", "source_text": question["text"],
                           "source_id": question["id"], "agent": "atlas",
                           "text": "Yes, confirmed for tomorrow at 10. See you then!", "status": "pending",
                           "created_at": iso(t - 890)}
    S["groups"]["ops"] = g = {
        "id": "ops", "name": "Ops room", "description": "Agents and you, together", "color": "#4F8EF7",
        "created": t - 86400 * 3, "members": ["atlas", "nova"], "messages": [],
        "topics": [{"id": "general", "title": "General", "description": "Everything"},
                   {"id": "alerts", "title": "Alerts", "description": "Things that need attention"}]}
    first = group_post(g, "general", "operator", "You", "Morning team, any news?")
    group_post(g, "general", "agent", "atlas", "Morning! The briefing is in your inbox.", first["id"])
    first["status"] = "read"


# ── HTTP ──────────────────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    server_version = "AngelsStandIn/1.0"
    quiet = False

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def parse_request(self):
        # The app puts workspace paths into GET api/files/{path} unencoded; keep a space in one as %20.
        words = self.raw_requestline.split()
        if len(words) > 3 and words[-1].startswith(b"HTTP/"):
            self.raw_requestline = b" ".join([words[0], b"%20".join(words[1:-1]), words[-1]]) + b"\r\n"
        return super().parse_request()

    def do_GET(self):
        self.dispatch(self.command)

    do_POST = do_PUT = do_DELETE = do_GET

    def send(self, status, body, ctype="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode())

    def dispatch(self, method):
        parts = urlsplit(self.path)
        path = parts.path.strip("/")
        self.query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if (method, path) != ("POST", "api/pair/validate") and \
                self.headers.get("Authorization", "") != "Bearer " + CONF["key"]:
            return self.send_json(401, fail("Unauthorized: send Authorization: Bearer <api key>"))
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.send_json(400, fail("The request body is not JSON"))
        self.body = body if isinstance(body, dict) else {}
        handler = next(((fn, m.groups()) for verb, pattern, fn in ROUTES
                        if verb == method and (m := pattern.fullmatch(path))), None)
        if handler is None:
            return self.send_json(404, fail(f"No route for {method} /{path}"))
        try:
            with LOCK:
                result = handler[0](self, *handler[1])
        except Fail as e:
            result = fail(str(e))
        except ValueError as e:  # e.g. a query number that is not a number
            result = fail(f"Bad request: {e}")
        except Exception as e:  # a fault of the stand-in itself
            traceback.print_exc()
            return self.send_json(500, fail(f"Stand-in error: {e!r}"))
        if isinstance(result, Raw):
            self.send(result.status, result.body, result.ctype)
        elif isinstance(result, Events):
            self.stream(result.frames)
        else:
            self.send_json(200, result)

    def stream(self, frames):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        self.close_connection = True
        try:
            for name, data in frames:
                self.wfile.write(f"event: {name}\ndata: {json.dumps(data, ensure_ascii=False)}\n\n".encode())
                self.wfile.flush()
                time.sleep(0.05)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app stopped listening

def main():
    parser = argparse.ArgumentParser(description="Plain stand-in for the Angels agents server (127.0.0.1 only).")
    parser.add_argument("port", nargs="?", type=int, default=0, help="port to listen on; 0 picks a free one")
    parser.add_argument("--code", default="", help="pairing code accepted by api/pair/validate (default: random)")
    parser.add_argument("--key", default="", help="API key handed out and required as Bearer (default: random)")
    parser.add_argument("--port-file", help="write the port number to this file once listening")
    parser.add_argument("--app-marker", default="hermina-app", help="name in the ~~<name>~~{json}~~ app-action marker")
    parser.add_argument("--quiet", action="store_true", help="do not log requests to stderr")
    args = parser.parse_args()
    CONF.update(code=(args.code or secrets.token_hex(3)).upper(), key=args.key or secrets.token_hex(16),
                marker=args.app_marker)
    Handler.quiet = args.quiet
    seed()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    print(f"PORT {port}\nCODE {CONF['code']}\nKEY {CONF['key']}", flush=True)
    if args.port_file:
        with open(args.port_file + ".tmp", "w") as f:
            f.write(f"{port}\n")
        os.replace(args.port_file + ".tmp", args.port_file)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
