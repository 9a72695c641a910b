// Stands in for the project's own web server, which cannot be had here, and for Facebook's picture
// address. One program on 127.0.0.1, http on port 80 and https on port 443; stubs/hosts sends the
// app's host names here (-Djdk.net.hosts.file), stubs/run/truststore.p12 makes the JVM trust the
// self-signed certificate (-Djavax.net.ssl.trustStore, password "changeit").
//
// What it answers (any of the host names, http or https):
//
// - /phpEmails/<mail>.php, mail one of newTask, newOffer, notification, offerAccepted, newMessage,
//   adminMessage, release, releaseLower, resolution (the mail scripts): the mail is written as one
//   JSON line to stubs/run/outbox.jsonl:
//     {"time":"<ISO time>","mail":"newTask","scheme":"http","host":"www.tasks.example",
//      "to":"...","subject":"...","params":{every parameter as sent, to and subject included}}
//   and the answer is 200 "OK". Parameters come from the query string (GET, as the app sends them)
//   or a form-encoded body (POST), read as PHP reads them ("+" is a space).
//
// - /cgi-bin/public_html/api.php, the payment API: billing that never pays. Parameters as above
//   (query string, form-encoded body, or a JSON object body). Every answer is 200, plain text:
//     asking for a token (parameter get_token, e.g. ?get_token=yes): the token, 32 hex digits;
//     anything else is a payment (parameters token, amount in cents, taskId): the word "unpaid".
//   Each request is also written as a JSON line to stubs/run/billing.jsonl
//   ({"time","kind":"token"|"payment","params","answer"}).
//
// - /<id>/picture (graph.facebook.com/{id}/picture?type=large): a small placeholder PNG.
//
// Anything else: 404. At start it makes, with keytool, when missing: stubs/run/web.p12 (its key and
// self-signed certificate, PKCS12, password "changeit", CN www.tasks.example, SAN every name of
// stubs/hosts and 127.0.0.1) and stubs/run/truststore.p12 (that certificate, PKCS12, "changeit").
'use strict';

const childProcess = require('child_process');
const crypto = require('crypto');
const fs = require('fs');
const net = require('net');
const path = require('path');
const tls = require('tls');
const zlib = require('zlib');

const RUN = path.join(__dirname, 'run');
const HOSTS = path.join(__dirname, 'hosts');
const KEYSTORE = path.join(RUN, 'web.p12');
const TRUSTSTORE = path.join(RUN, 'truststore.p12');
const OUTBOX = path.join(RUN, 'outbox.jsonl');
const BILLING = path.join(RUN, 'billing.jsonl');
const PASSWORD = 'changeit';

const MAILS = ['newTask', 'newOffer', 'notification', 'offerAccepted', 'newMessage', 'adminMessage',
  'release', 'releaseLower', 'resolution'];

// The host names of stubs/hosts ("address name..." lines, "#" comments).
function hostNames() {
  const names = [];
  for (const line of fs.readFileSync(HOSTS, 'utf8').split('\n')) {
    const fields = line.replace(/#.*/, '').trim().split(/\s+/).slice(1);
    for (const name of fields) {
      if (name && !names.includes(name)) {
        names.push(name);
      }
    }
  }
  return names;
}

function keytool(args) {
  childProcess.execFileSync('keytool', args, { stdio: ['ignore', 'ignore', 'inherit'] });
}

// Makes the key and the trust store when missing; a trust store left from an older key goes with it.
function makeStores() {
  fs.mkdirSync(RUN, { recursive: true });
  if (!fs.existsSync(KEYSTORE)) {
    fs.rmSync(TRUSTSTORE, { force: true });
    const san = hostNames().map((name) => 'dns:' + name).concat('ip:127.0.0.1').join(',');
    const tmp = KEYSTORE + '.tmp';
    fs.rmSync(tmp, { force: true });
    keytool(['-genkeypair', '-alias', 'web', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
      '-dname', 'CN=www.tasks.example', '-ext', 'SAN=' + san, '-storetype', 'PKCS12',
      '-keystore', tmp, '-storepass', PASSWORD, '-keypass', PASSWORD]);
    fs.renameSync(tmp, KEYSTORE);
  }
  if (!fs.existsSync(TRUSTSTORE)) {
    const cert = path.join(RUN, 'web.crt');
    const tmp = TRUSTSTORE + '.tmp';
    fs.rmSync(tmp, { force: true });
    keytool(['-exportcert', '-rfc', '-alias', 'web', '-keystore', KEYSTORE, '-storetype', 'PKCS12',
      '-storepass', PASSWORD, '-file', cert]);
    keytool(['-importcert', '-noprompt', '-alias', 'web', '-file', cert, '-keystore', tmp,
      '-storetype', 'PKCS12', '-storepass', PASSWORD]);
    fs.renameSync(tmp, TRUSTSTORE);
  }
}

// Decodes one form-encoded name or value as PHP does: "+" is a space, %XX a byte, the bytes read as
// UTF-8. The text holds one byte a character (latin1); a "%" not followed by two hex digits stays.
function decode(text) {
  const s = Buffer.from(text.replace(/\+/g, ' '), 'latin1');
  const bytes = [];
  for (let i = 0; i < s.length; i++) {
    const hex = s.toString('latin1', i + 1, i + 3);
    if (s[i] === 0x25 && /^[0-9a-fA-F]{2}$/.test(hex)) {
      bytes.push(parseInt(hex, 16));
      i += 2;
    } else {
      bytes.push(s[i]);
    }
  }
  return Buffer.from(bytes).toString('utf8');
}

function parseForm(text, params) {
  for (const pair of text.split('&')) {
    if (pair === '') {
      continue;
    }
    const eq = pair.indexOf('=');
    const name = decode(eq < 0 ? pair : pair.slice(0, eq));
    params[name] = eq < 0 ? '' : decode(pair.slice(eq + 1));
  }
}

// The request's parameters: its query string, then its body (form-encoded or a JSON object).
function parameters(req) {
  const body = req.body;
  const params = {};
  const q = req.url.indexOf('?');
  if (q >= 0) {
    parseForm(req.url.slice(q + 1), params);
  }
  if (body.length > 0) {
    if (/json/i.test(req.headers['content-type'] || '')) {
      const json = JSON.parse(body.toString('utf8'));
      for (const name of Object.keys(json)) {
        params[name] = typeof json[name] === 'string' ? json[name] : JSON.stringify(json[name]);
      }
    } else {
      parseForm(body.toString('latin1'), params);
    }
  }
  return params;
}

function append(file, record) {
  fs.appendFileSync(file, JSON.stringify(Object.assign({ time: new Date().toISOString() }, record)) + '\n');
}

function send(res, status, type, body) {
  res.answer(status, type, Buffer.from(body, 'utf8'));
}

function billing(res, params) {
  if (params.get_token !== undefined) {
    const answer = crypto.randomBytes(16).toString('hex');
    append(BILLING, { kind: 'token', params, answer });
    send(res, 200, 'text/plain; charset=utf-8', answer);
    return;
  }
  append(BILLING, { kind: 'payment', params, answer: 'unpaid' });
  send(res, 200, 'text/plain; charset=utf-8', 'unpaid');
}

// CRC-32 of PNG chunks.
const CRC_TABLE = [];
for (let n = 0; n < 256; n++) {
  let c = n;
  for (let k = 0; k < 8; k++) {
    c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  }
  CRC_TABLE.push(c >>> 0);
}

function crc32(buffer) {
  let c = 0xffffffff;
  for (const b of buffer) {
    c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  }
  return (c ^ 0xffffffff) >>> 0;
}

function chunk(type, data) {
  const length = Buffer.alloc(4);
  length.writeUInt32BE(data.length);
  const typeAndData = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(typeAndData));
  return Buffer.concat([length, typeAndData, crc]);
}

// A square PNG of one colour (8-bit RGB).
function placeholderPng(size, rgb) {
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // colour type RGB
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then the pixels
  for (let x = 0; x < size; x++) {
    row[1 + x * 3] = rgb[0];
    row[2 + x * 3] = rgb[1];
    row[3 + x * 3] = rgb[2];
  }
  const pixels = Buffer.concat(new Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(pixels)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

const PICTURE = placeholderPng(100, [0x3b, 0x59, 0x98]);

function handle(scheme, req, res) {
  const pathname = req.url.split('?')[0];
  const mail = /^\/phpEmails\/([A-Za-z]+)\.php$/.exec(pathname);
  if (mail && MAILS.includes(mail[1])) {
    const params = parameters(req);
    append(OUTBOX, {
      mail: mail[1], scheme, host: req.headers.host || '', to: params.to, subject: params.subject, params,
    });
    send(res, 200, 'text/plain; charset=utf-8', 'OK');
  } else if (pathname === '/cgi-bin/public_html/api.php') {
    billing(res, parameters(req));
  } else if (/^\/[^/]+\/picture$/.test(pathname)) {
    res.answer(200, 'image/png', PICTURE);
  } else {
    send(res, 404, 'text/plain; charset=utf-8', 'Not Found');
  }
}

// HTTP/1.1 read by hand rather than by Node's http module, whose parser refuses what the app sends:
// several callers decode their URL before sending it, so the request line carries raw UTF-8 bytes
// (e.g. a task title "Café") that a PHP host takes as they are. One request a connection; bodies by
// Content-Length. req: {method, url (one byte a character), headers (lower-case names), body}.
const STATUS = { 200: 'OK', 400: 'Bad Request', 404: 'Not Found' };

function connection(scheme) {
  return (socket) => {
    let data = Buffer.alloc(0);
    let req = null;
    const res = {
      answer(status, type, body) {
        socket.end(Buffer.concat([Buffer.from('HTTP/1.1 ' + status + ' ' + STATUS[status] + '\r\n'
          + 'Content-Type: ' + type + '\r\nContent-Length: ' + body.length + '\r\n'
          + 'Connection: close\r\n\r\n', 'latin1'), body]));
      },
    };
    socket.on('error', () => socket.destroy());
    socket.on('data', (part) => {
      data = Buffer.concat([data, part]);
      if (req === null) {
        const end = data.indexOf('\r\n\r\n');
        if (end < 0) {
          return;
        }
        const lines = data.toString('latin1', 0, end).split('\r\n');
        const first = /^(\S+) (.+) HTTP\/1\.[01]$/.exec(lines[0]);
        if (!first) {
          socket.removeAllListeners('data');
          send(res, 400, 'text/plain; charset=utf-8', 'Bad Request');
          return;
        }
        const headers = {};
        for (const line of lines.slice(1)) {
          const colon = line.indexOf(':');
          headers[line.slice(0, colon).trim().toLowerCase()] = line.slice(colon + 1).trim();
        }
        req = { method: first[1], url: first[2], headers, length: parseInt(headers['content-length'] || '0', 10) };
        data = data.subarray(end + 4);
      }
      if (data.length < req.length) {
        return;
      }
      req.body = data.subarray(0, req.length);
      socket.removeAllListeners('data');
      try {
        handle(scheme, req, res);
      } catch (e) {
        console.error(scheme + ' ' + req.method + ' ' + req.url + ': ' + e.stack);
        send(res, 400, 'text/plain; charset=utf-8', 'Bad Request');
      }
    });
  };
}

makeStores();
net.createServer(connection('http')).listen(80, '127.0.0.1', () => {
  console.log('http on 127.0.0.1:80');
});
tls.createServer({ pfx: fs.readFileSync(KEYSTORE), passphrase: PASSWORD }, connection('https'))
  .listen(443, '127.0.0.1', () => {
    console.log('https on 127.0.0.1:443');
  });
