// Stand-in for a Cloudant database server, in memory, for the push service's Cloudant store
// (PushServiceCloudantStore) and the runtime's Cloudant DAOs (com.ralsalor.database.CloudantConnector).
// The CouchDB API (databases, documents, _all_docs, _bulk_docs, views, _index/_find) is served by
// express-pouchdb on PouchDB in memory; this file adds what those lack and the stores use: POST /_session,
// POST /{db}/ as a document create, and Cloudant search (GET /{db}/_design/{ddoc}/_search/{index}).
// Start: node stubs/cloudant/server.js PORT (prints http://localhost:PORT once listening; port 0 takes a free one).
'use strict';

const express = require('express');
const expressPouchDB = require('express-pouchdb');
const getOrCreateDB = require('express-pouchdb/lib/create-or-delete-dbs').getOrCreateDB; // its databases, shared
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

// Cloudant search: the design document's index function is run over the documents, and the query (the
// part of Lucene's syntax that the stores build) is matched against the values each document indexed.
app.get('/:db/_design/:ddoc/_search/:index', (req, res) => {
  const fail = (status, error, reason) => res.status(status).json({ error, reason });
  PouchDB.allDbs().then((dbs) => {
    if (dbs.indexOf(req.params.db) === -1) {
      return fail(404, 'not_found', 'Database does not exist.');
    }
    return getOrCreateDB(PouchDB, req.params.db).then((db) => db.get('_design/' + req.params.ddoc).then((ddoc) => {
      const definition = (ddoc.indexes || {})[req.params.index];
      if (!definition) {
        return fail(404, 'not_found', 'missing index ' + req.params.index);
      }
      let query, limit = req.query.limit === undefined ? 25 : parseInt(req.query.limit, 10);
      try {
        query = parseQuery(String(req.query.q || req.query.query || ''));
      } catch (e) {
        return fail(400, 'query_parse_error', e.message);
      }
      if (!(limit >= 0 && limit <= 200)) {
        return fail(400, 'query_parse_error', 'limit must be between 0 and 200');
      }
      return db.allDocs({ include_docs: true }).then((all) => {
        const rows = indexDocuments(definition.index, all.rows.map((row) => row.doc))
          .filter((entry) => matches(query, entry.fields));
        res.json(searchResult(rows, req.query, limit));
      });
    }, (err) => fail(404, 'not_found', err.reason || 'missing')));
  }).catch((err) => fail(500, 'error', String(err)));
});

// Each document's indexed values by field name, as its design document's index(name, value, options)
// calls give them (strings, numbers and booleans); _id is indexed too.
function indexDocuments(source, docs) {
  let fields;
  const run = new Function('index', 'return (' + source + ');')((name, value) => {
    if (['string', 'number', 'boolean'].indexOf(typeof value) !== -1) {
      (fields[name] = fields[name] || []).push(value);
    }
  });
  const entries = [];
  for (const doc of docs) {
    if (doc._id.indexOf('_design/') === 0) {
      continue;
    }
    fields = { _id: [doc._id] };
    try {
      run(doc);
    } catch (e) {
      continue; // a document whose index function throws is not indexed
    }
    entries.push({ doc, fields });
  }
  return entries;
}

// Sort (a field, "-field" descending, "<string>"/"<number>" suffixes; _id as a last key), then the page
// after the bookmark (the order of the last row sent), or groups by group_field.
function searchResult(entries, params, limit) {
  const sortFields = [].concat(parseJson(params.sort) || []).map((field) => ({
    name: field.replace(/^-/, '').replace(/<\w+>$/, ''), descending: field.charAt(0) === '-' }));
  for (const entry of entries) {
    entry.order = sortFields.map((field) => firstValue(entry.fields, field.name)).concat([entry.doc._id]);
  }
  const compareOrder = (a, b) => {
    for (let i = 0; i < a.length; i++) {
      const c = compareValues(a[i], b[i]);
      if (c !== 0) {
        return i < sortFields.length && sortFields[i].descending ? -c : c;
      }
    }
    return 0;
  };
  entries.sort((a, b) => compareOrder(a.order, b.order));
  const includeDocs = parseJson(params.include_docs) === true;
  const toRow = (entry) => {
    const row = { id: entry.doc._id, order: entry.order, fields: {} };
    if (includeDocs) {
      row.doc = entry.doc;
    }
    return row;
  };
  if (params.group_field) {
    const groupField = String(params.group_field).replace(/<\w+>$/, '');
    const groups = new Map();
    for (const entry of entries) {
      const by = firstValue(entry.fields, groupField);
      if (by !== null) {
        groups.set(String(by), (groups.get(String(by)) || []).concat([entry]));
      }
    }
    const groupLimit = params.group_limit === undefined ? groups.size : parseInt(params.group_limit, 10);
    return { total_rows: entries.length, groups: Array.from(groups.keys()).sort().slice(0, groupLimit).map((by) => ({
      by, total_rows: groups.get(by).length, rows: groups.get(by).slice(0, limit).map(toRow) })) };
  }
  let start = 0;
  if (params.bookmark) {
    const after = JSON.parse(Buffer.from(String(params.bookmark), 'base64').toString('utf8'));
    while (start < entries.length && compareOrder(entries[start].order, after) <= 0) {
      start++;
    }
  }
  const page = entries.slice(start, start + limit);
  const bookmark = page.length ? Buffer.from(JSON.stringify(page[page.length - 1].order)).toString('base64url')
    : params.bookmark || '';
  return { total_rows: entries.length, bookmark, rows: page.map(toRow) };
}

function parseJson(text) {
  if (text === undefined) {
    return undefined;
  }
  try {
    return JSON.parse(text);
  } catch (e) {
    return text;
  }
}

function firstValue(fields, name) {
  return fields[name] ? fields[name][0] : null;
}

// Numbers before strings, a missing value last.
function compareValues(a, b) {
  if (a === b) {
    return 0;
  }
  if (a === null || b === null) {
    return a === null ? 1 : -1;
  }
  if (typeof a !== typeof b) {
    return typeof a === 'number' ? -1 : 1;
  }
  return a < b ? -1 : 1;
}

// Query syntax: clauses joined by AND, OR (also && and ||) or nothing (OR), grouped in parentheses; a
// clause is [field:](term | term* | "phrase" | /regex/ | [a TO b] | {a TO b} | (group)); a term
// without a field searches "default"; a backslash escapes the next character.
function parseQuery(text) {
  let pos = 0;
  const skipSpace = () => {
    while (pos < text.length && /\s/.test(text.charAt(pos))) {
      pos++;
    }
  };
  let lastEscaped = false;
  const readWord = (stop) => {
    let word = '';
    while (pos < text.length && !/\s/.test(text.charAt(pos)) && stop.indexOf(text.charAt(pos)) === -1) {
      lastEscaped = text.charAt(pos) === '\\';
      pos += lastEscaped ? 1 : 0;
      word += text.charAt(pos++);
    }
    return word;
  };
  const readDelimited = (end) => {
    let value = '';
    pos++;
    while (pos < text.length && text.charAt(pos) !== end) {
      if (text.charAt(pos) === '\\') {
        value += end === '/' ? '\\' : '';
        pos++;
      }
      value += text.charAt(pos++);
    }
    if (pos++ >= text.length) {
      throw new Error('missing ' + end + ' in ' + text);
    }
    return value;
  };
  const parseOr = (field) => {
    const items = [parseAnd(field)];
    for (;;) {
      skipSpace();
      if (pos >= text.length || text.charAt(pos) === ')') {
        return items.length === 1 ? items[0] : { or: items };
      }
      if (/^(OR[\s(]|\|\|)/.test(text.substr(pos, 3))) {
        pos += 2;
      }
      items.push(parseAnd(field));
    }
  };
  const parseAnd = (field) => {
    const items = [parseClause(field)];
    for (;;) {
      skipSpace();
      if (/^(AND[\s(]|&&)/.test(text.substr(pos, 4))) {
        pos += text.charAt(pos) === '&' ? 2 : 3;
        items.push(parseClause(field));
      } else {
        return items.length === 1 ? items[0] : { and: items };
      }
    }
  };
  const parseClause = (field) => {
    skipSpace();
    if (text.charAt(pos) === '(') {
      pos++;
      const group = parseOr(field);
      skipSpace();
      if (text.charAt(pos++) !== ')') {
        throw new Error('missing ) in ' + text);
      }
      return group;
    }
    const start = pos;
    const name = readWord(':()"[]{}');
    if (text.charAt(pos) === ':' && name) {
      pos++;
      return parseValue(name);
    }
    pos = start;
    return parseValue(field);
  };
  const parseValue = (field) => {
    const c = text.charAt(pos);
    if (c === '(') {
      return parseClause(field);
    }
    if (c === '"') {
      return { field, equals: readDelimited('"') };
    }
    if (c === '/') {
      return { field, regex: new RegExp('^(?:' + readDelimited('/') + ')$') };
    }
    if (c === '[' || c === '{') {
      pos++;
      skipSpace();
      const low = readWord(']}');
      skipSpace();
      if (readWord(']}') !== 'TO') {
        throw new Error('range without TO in ' + text);
      }
      skipSpace();
      const high = readWord(']}');
      const end = text.charAt(pos++);
      if (end !== ']' && end !== '}') {
        throw new Error('unclosed range in ' + text);
      }
      return { field, low, high, includeLow: c === '[', includeHigh: end === ']' };
    }
    const term = readWord('()"');
    if (!term) {
      throw new Error('no term at ' + pos + ' in ' + text);
    }
    return term.slice(-1) === '*' && !lastEscaped ? { field, prefix: term.slice(0, -1) } : { field, equals: term };
  };
  const query = parseOr('default');
  if (pos < text.length) {
    throw new Error('unexpected ' + text.charAt(pos) + ' in ' + text);
  }
  return query;
}

function isNumber(text) {
  return text !== '' && !isNaN(Number(text));
}

function matches(query, fields) {
  if (query.or) {
    return query.or.some((item) => matches(item, fields));
  }
  if (query.and) {
    return query.and.every((item) => matches(item, fields));
  }
  return (fields[query.field] || []).some((value) => {
    if (query.equals !== undefined) {
      return typeof value === 'number' ? isNumber(query.equals) && Number(query.equals) === value
        : String(value) === query.equals;
    }
    if (query.prefix !== undefined) {
      return typeof value === 'string' && value.indexOf(query.prefix) === 0;
    }
    if (query.regex) {
      return typeof value === 'string' && query.regex.test(value);
    }
    const numeric = (bound) => bound === '*' || isNumber(bound);
    if (numeric(query.low) && numeric(query.high)) {
      if (typeof value !== 'number') {
        return false;
      }
      const low = query.low === '*' ? -Infinity : Number(query.low), high = query.high === '*' ? Infinity : Number(query.high);
      return (query.includeLow ? value >= low : value > low) && (query.includeHigh ? value <= high : value < high);
    }
    return typeof value === 'string' && (query.low === '*' || (query.includeLow ? value >= query.low : value > query.low))
      && (query.high === '*' || (query.includeHigh ? value <= query.high : value < query.high));
  });
}

app.use(expressPouchDB(PouchDB, { mode: 'minimumForPouchDB', overrideMode: { include: ['routes/find'] } }));

const server = app.listen(parseInt(process.argv[2] || '5984', 10), '127.0.0.1',
  () => console.log('http://localhost:' + server.address().port));
