// Seeds the rows the app's jobs need to find (see DESIGN.md, "Rows the jobs need").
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

  // worker_notification and the workers' notice on a new task ask for users by receiveNotification,
  // task1 to task8 and currentLocation: on PostgreSQL a query on a field the class does not have yet
  // fails (where MongoDB finds nothing), so _User gets these fields up front.
  const userFields = { receiveNotification: 'String', maximumDistance: 'Number', currentLocation: 'GeoPoint' };
  for (let i = 1; i <= 8; i++) {
    userFields['task' + i] = 'String';
  }
  const known = (await call('GET', '/schemas/_User')).fields;
  const missing = {};
  for (const [name, type] of Object.entries(userFields)) {
    if (!known[name]) {
      missing[name] = { type };
    }
  }
  if (Object.keys(missing).length > 0) {
    await call('PUT', '/schemas/_User', { className: '_User', fields: missing });
    console.log('seeded _User fields ' + Object.keys(missing).join(' '));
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
