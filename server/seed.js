// Seeds the rows that the app needs to find, and the classes and fields that it keeps.
// Idempotent: a row is created only when no matching row is there yet.
// Run by server/start once Parse Server answers; talks to it over REST with the master key.
'use strict';

const config = require('./config.json');

const headers = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
  'Content-Type': 'application/json',
};

async function call(method, path, body) {
  const res = await fetch(config.serverURL + path, {
    method,
    headers,
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) {
    throw new Error(method + ' ' + path + ': ' + res.status + ' ' + JSON.stringify(json));
  }
  return json;
}

async function first(path, where) {
  const found = await call('GET', path + '?limit=1&where=' + encodeURIComponent(JSON.stringify(where)));
  return found.results[0];
}

// Creates the row unless one matching `where` exists; returns the row (its objectId at least).
async function ensure(path, where, row) {
  const existing = await first(path, where);
  if (existing) {
    return existing;
  }
  const created = await call('POST', path, row);
  console.log('seeded ' + path + ' ' + created.objectId);
  return created;
}

async function main() {
  // Worker_List, MyTask_List, Messages_List, Post_Type and Signup load only when this row is found.
  await ensure('/classes/TestInternet', { IsConnected: 'Yes' }, { IsConnected: 'Yes' });

  // The admin is a user: its objectId is what the admin's messages come "from" (messageFrom),
  // and Message_Reply looks that user up to mail a reply to it.
  const admin = await ensure('/users', { username: 'admin' }, {
    username: 'admin',
    password: 'chop-admin',
    email: 'admin@chop.example',
    handle: 'Admin',
  });

  // The classes the app keeps, with their fields (schema.json): on PostgreSQL a query on a class or
  // field that does not exist yet fails (where MongoDB finds nothing), so they are made up front.
  for (const [className, fields] of Object.entries(require('./schema.json'))) {
    const found = await fetch(config.serverURL + '/schemas/' + className, { headers });
    const known = found.ok ? (await found.json()).fields : null;
    const missing = {};
    for (const [name, type] of Object.entries(fields)) {
      if (!known || !known[name]) {
        missing[name] = { type };
      }
    }
    if (Object.keys(missing).length > 0) {
      await call(known ? 'PUT' : 'POST', '/schemas/' + className, { className, fields: missing });
      console.log('seeded ' + className + ' fields ' + Object.keys(missing).join(' '));
    }
  }

  await ensure('/classes/Admin', {}, {
    newTaskEmail: 'admin-tasks@chop.example',
    newAdminMsgEmail: 'admin-messages@chop.example',
    resolutionEmail: 'admin-resolution@chop.example',
    adminObjectId: admin.objectId,
  });

  // Main shows the PromoMessage of the row whose Promo is "Yes".
  await ensure('/classes/Promo', { Promo: 'Yes' }, {
    Promo: 'Yes',
    PromoMessage: 'Post your first task this week: no fee for the tasker.',
  });
}

main().catch((e) => {
  console.error('seed failed: ' + e.message);
  process.exit(1);
});
