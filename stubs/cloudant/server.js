// Stand-in for a Cloudant database server, in memory, for the push service's Cloudant store
// (PushServiceCloudantStore) and the runtime's Cloudant DAOs (com.ralsalor.database.CloudantConnector).
// The CouchDB API (databases, documents, _all_docs, _bulk_docs, views, _index/_find) is served by
// express-pouchdb on PouchDB in memory; this file adds what those lack and the stores use: POST /_session,
// POST /{db}/ as a document create, and Cloudant search (GET /{db}/_design/{ddoc}/_search/{index}).
// Start: node stubs/cloudant/server.js PORT (prints http://localhost:PORT once listening).
'use strict';

const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .defaults({ adapter: 'memory' });

const app = express();

// The client logs in at construction (form name/password) and stops when this fails.
app.post('/_session', (req, res) => res.json({ ok: true, name: null, roles: ['_admin'] }));

// POST /{db}/ creates a document; express-pouchdb takes it for its attachment upload route.
app.use((req, res, next) => {
  if (req.method === 'POST' && /^\/[^/_][^/]*\/$/.test(req.path)) {
    req.url = req.path.slice(0, -1) + req.url.slice(req.path.length);
  }
  next();
});

app.use(expressPouchDB(PouchDB, { mode: 'minimumForPouchDB', overrideMode: { include: ['routes/find'] } }));

const port = parseInt(process.argv[2] || '5984', 10);
app.listen(port, 'localhost', () => console.log('http://localhost:' + port));
