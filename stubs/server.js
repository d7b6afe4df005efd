// Stand-in for the database web app server that DbClient talks to (the real one can't be had here).
// socket.io 4 (allowEIO3, for socket.io-client 1.0.2) over one in-memory SQLite database (sql.js),
// shared by all sockets. The signature is not checked: its salt is hidden in the client.
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const initSqlJs = require('sql.js');

const PORT = Number(process.env.PORT || 3000);

initSqlJs().then((SQL) => {
  const db = new SQL.Database();
  const tokens = new Set();
  const connected = new Set();

  const quote = (name) => '"' + String(name).replace(/"/g, '""') + '"';

  // query: 列名到值的对象，全部匹配；"" 或缺省为全部行
  function where(query, params) {
    const keys = query && typeof query === 'object' ? Object.keys(query) : [];
    keys.forEach((k) => params.push(query[k]));
    return keys.length ? ' WHERE ' + keys.map((k) => quote(k) + ' IS ?').join(' AND ') : '';
  }

  // 返回行的语句返回行，否则返回影响的行数
  function run(sql, params) {
    const stmt = db.prepare(sql);
    try {
      stmt.bind(params);
      if (stmt.getColumnNames().length === 0) {
        stmt.step();
        return db.getRowsModified();
      }
      const rows = [];
      while (stmt.step()) rows.push(stmt.getAsObject());
      return rows;
    } finally {
      stmt.free();
    }
  }

  // 全部成功或全部回滚
  function atomic(fn) {
    db.run('SAVEPOINT dbsk');
    try {
      const result = fn();
      db.run('RELEASE dbsk');
      return result;
    } catch (e) {
      db.run('ROLLBACK TO dbsk');
      db.run('RELEASE dbsk');
      throw e;
    }
  }

  function insert(table, row) {
    const keys = Object.keys(row);
    return run('INSERT INTO ' + table + ' (' + keys.map(quote).join(', ') + ') VALUES ('
      + keys.map(() => '?').join(', ') + ')', keys.map((k) => row[k]));
  }

  function operate(body) {
    const table = quote(body.tableName);
    const params = [];
    switch (body.operate) {
      case 'query': {
        const fields = Array.isArray(body.fields) && body.fields.length ? body.fields.map(quote).join(', ') : '*';
        return run('SELECT ' + fields + ' FROM ' + table + where(body.query, params), params);
      }
      case 'insert':
        return insert(table, body.dataContent);
      case 'insertMany':
        return atomic(() => body.dataContent.reduce((n, row) => n + insert(table, row), 0));
      case 'update': {
        const keys = Object.keys(body.dataContent);
        keys.forEach((k) => params.push(body.dataContent[k]));
        return run('UPDATE ' + table + ' SET ' + keys.map((k) => quote(k) + ' = ?').join(', ')
          + where(body.query, params), params);
      }
      case 'delete':
        return run('DELETE FROM ' + table + where(body.query, params), params);
      default:
        throw new Error('不支持的操作: ' + body.operate);
    }
  }

  const trans = (sql) => () => {
    db.run(sql);
    return null;
  };

  const handlers = {
    'api/pda/login': (body) => {
      if (!body.userId) throw new Error('userId不能为空.');
      const token = crypto.randomBytes(16).toString('hex');
      tokens.add(token);
      return { access_token: token };
    },
    'db/getConnection': (body, socket) => {
      if (body.id !== socket.id) throw new Error('连接ID与当前连接不一致.');
      connected.add(body.id);
      return body.id;
    },
    'db/executeObjWithCon': (body) => operate(body),
    'db/executeSqlWithCon': (body) => run(body.sql, body.params || []),
    'db/batchExecute': (body) => atomic(() => body.operateList.map(operate)),
    'db/beginTrans': trans('BEGIN'),
    'db/commitTrans': trans('COMMIT'),
    'db/rollbackTrans': trans('ROLLBACK'),
  };

  const server = http.createServer();
  const io = new Server(server, { allowEIO3: true });
  io.on('connection', (socket) => {
    socket.on('disconnect', () => connected.delete(socket.id));
    Object.keys(handlers).forEach((name) => {
      socket.on(name + '/request', (arg) => {
        let answer;
        try {
          const request = JSON.parse(arg);
          const body = request.body || {};
          if (name !== 'api/pda/login' && !tokens.has(request.access_token)) {
            answer = { code: -21, message: 'token无效,请重新登录.' };
          } else if (name !== 'api/pda/login' && name !== 'db/getConnection' && !connected.has(body.id)) {
            answer = { code: 0, message: '数据库未连接.' };
          } else {
            answer = { code: 1, message: '成功', data: handlers[name](body, socket) };
          }
        } catch (e) {
          answer = { code: 0, message: e.message };
        }
        socket.emit(name + '/response', JSON.stringify(answer));
      });
    });
  });
  server.listen(PORT, '127.0.0.1', () => console.log('dbsk stand-in server listening on 127.0.0.1:' + PORT));
});
